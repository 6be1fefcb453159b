// Stand-in for Minecraft: the style of a text component (its colour only).
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final TextColor color;

    public Style(TextColor color) {
        this.color = color;
    }

    public TextColor getColor() {
        return color;
    }
}
