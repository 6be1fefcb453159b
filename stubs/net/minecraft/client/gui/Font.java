// Stand-in for Minecraft: a font 9 pixels high, 6 pixels a character; section-sign codes take no width, bold adds 1.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < text.length()) {
                ChatFormatting code = ChatFormatting.getByCode(text.charAt(++i));
                if (code == ChatFormatting.BOLD) bold = true;
                else if (code == ChatFormatting.RESET || (code != null && code.isColor())) bold = false;
                continue;
            }
            width += bold ? 7 : 6;
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
