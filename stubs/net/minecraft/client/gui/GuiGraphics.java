// Stand-in for Minecraft: records what a frame draws (strings with position after the pose, fill colours, entity portraits).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphics {
    public record DrawnString(String text, float x, float y, float scale, int color) {
    }

    public final List<DrawnString> strings = new ArrayList<>();
    public final List<LivingEntity> portraits = new ArrayList<>();
    public final List<Integer> fills = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    /** Text whose colour has no alpha is not drawn. */
    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if ((color >>> 24) == 0) return;
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        strings.add(new DrawnString(text, at.x, at.y, pose.m00(), color));
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(color);
    }

    public void nextStratum() {
    }

    /**
     * Scissor calls do nothing, so clipped text is still recorded, unlike Minecraft, which clips
     * drawing to the box.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
