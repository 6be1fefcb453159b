// Stand-in for Minecraft: the part of a tick that has passed when a frame is drawn.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
