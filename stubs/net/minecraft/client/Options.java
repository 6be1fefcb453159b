// Stand-in for Minecraft: the client options the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
