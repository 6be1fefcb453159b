// Stand-in for Minecraft: an RGB text colour.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    public TextColor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
