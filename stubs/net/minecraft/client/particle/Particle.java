// Stand-in for Minecraft: a particle shown in a client level.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class Particle {
    public Particle(ClientLevel level, double x, double y, double z) {
    }
}
