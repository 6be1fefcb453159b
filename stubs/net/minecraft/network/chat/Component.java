// Stand-in for Minecraft: a literal text component with an optional colour style.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final Style style;

    private Component(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static Component literal(String text) {
        return new Component(text, Style.EMPTY);
    }

    public String getString() {
        return text;
    }

    public Style getStyle() {
        return style;
    }

    /** A literal component has no siblings. */
    public List<Component> getSiblings() {
        return List.of();
    }

    /**
     * Drops non-colour formats, which Minecraft keeps in the style.
     */
    public Component withStyle(ChatFormatting formatting) {
        return new Component(text, formatting.isColor() ? new Style(new TextColor(formatting.getColor())) : style);
    }
}
