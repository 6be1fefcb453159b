/*
 * Shows short-lived damage numbers rising from above a hit entity, both for the local player's
 * hits (addDamage) and, when enabled and in range, for other players' hits (addGlobalDamage,
 * marked remote). Both paths append to one shared list kept oldest first, with caps that evict
 * remote numbers before local ones. The client tick ages and prunes that list, and the GUI render
 * handler projects each number's world position onto the screen using the camera vectors and field
 * of view, drawing the newest first with an outline.
 */
package com.valnevan.client;

import com.valnevan.config.DamageIndicatorConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

public class FloatingDamageRenderer {

    private static final DecimalFormat DAMAGE_FORMAT;
    static {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DAMAGE_FORMAT = new DecimalFormat("0.00", symbols);
        DAMAGE_FORMAT.setMinimumFractionDigits(2);
        DAMAGE_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * A number rises 1.5 blocks and fades out between ticks 15 and 30, after which the tick
     * handler drops it; at most 64 are kept, 32 of them remote, and 32 are drawn per frame.
     */
    private static final int LIFETIME_TICKS = 30;
    private static final float FLOAT_HEIGHT = 1.5f;
    private static final float TEXT_SCALE = 0.030f;
    private static final float MIN_GUI_SCALE = 0.85f;
    private static final float MAX_GUI_SCALE = 3.75f;
    private static final int FADE_START_TICKS = 15;
    private static final int MAX_ACTIVE_NUMBERS = 64;
    private static final int MAX_REMOTE_NUMBERS = 32;
    private static final int MAX_RENDERED_PER_FRAME = 32;

    /**
     * Only the four orthogonal neighbours, so each number costs five draw calls.
     */
    private static final int[][] OUTLINE_OFFSETS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    private static final int COLOR_RED = 0xFF3333;
    private static final int COLOR_GREEN = 0x55FF55;
    private static final int COLOR_GREEN_BRIGHT = 0x88FF88;

    /**
     * One number with a fixed world start point; it does not follow the entity after creation. The
     * text is built once: damage 7.5 with multiplier 2.0 gives "7.50 2.0x". A random horizontal
     * offset within ±0.4 blocks keeps repeated hits on one entity from overlapping exactly.
     */
    private static class FloatingNumber {
        final int entityId;
        final float damage;
        final boolean isCritical;
        final float critMultiplier;
        final boolean remote;
        final String text;
        double startX, startY, startZ;
        final double offsetX;
        final double offsetZ;
        int ageTicks = 0;

        FloatingNumber(int entityId, float damage, boolean isCritical, float critMultiplier, boolean remote, double x, double y, double z) {
            this.entityId = entityId;
            this.damage = damage;
            this.isCritical = isCritical;
            this.critMultiplier = critMultiplier;
            this.remote = remote;
            if (isCritical && critMultiplier > 0f) {
                this.text = DAMAGE_FORMAT.format(damage) + " " + String.format(Locale.US, "%.1fx", critMultiplier);
            } else {
                this.text = DAMAGE_FORMAT.format(damage);
            }
            this.startX = x;
            this.startY = y;
            this.startZ = z;
            this.offsetX = (Math.random() - 0.5) * 0.8;
            this.offsetZ = (Math.random() - 0.5) * 0.8;
        }
    }

    /**
     * Only appended to and removed from, so index 0 is always the oldest; the add methods, the
     * tick handler and the render handler all use it without locking.
     */
    private static final List<FloatingNumber> activeNumbers = new ArrayList<>();

    public static void addDamage(int entityId, float damage, boolean isCritical, float critMultiplier) {
        addDamageInternal(entityId, damage, isCritical, critMultiplier, false);
    }

    /**
     * Drops the report when the feature is off, there is no local player, the attacker is the
     * local player, the damaged entity is not loaded client-side, or it lies outside the
     * configured range.
     */
    public static void addGlobalDamage(int entityId, int attackerId, float damage, boolean isCritical, float critMultiplier) {
        Minecraft mc = Minecraft.getInstance();
        if (!DamageIndicatorConfig.isGlobalPlayerFloatingDamageNumbersEnabled() || mc.player == null) {
            return;
        }

        if (mc.player.getId() == attackerId) {
            return;
        }

        Entity damagedEntity = mc.level != null ? mc.level.getEntity(entityId) : null;
        if (damagedEntity == null) {
            return;
        }

        if (!isWithinGlobalPlayerRange(damagedEntity.getX(), damagedEntity.getY(), damagedEntity.getZ())) {
            return;
        }

        addDamageInternal(entityId, damage, isCritical, critMultiplier, true);
    }

    /**
     * Compares squared distance from the player's position to skip a square root: with range 16,
     * any squared distance up to 256 counts.
     */
    private static boolean isWithinGlobalPlayerRange(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }

        double range = DamageIndicatorConfig.getGlobalPlayerFloatingDamageRange();
        double dx = mc.player.getX() - x;
        double dy = mc.player.getY() - y;
        double dz = mc.player.getZ() - z;

        return (dx * dx + dy * dy + dz * dz) <= range * range;
    }

    /**
     * Rejects NaN, infinite or non-positive damage and a non-finite multiplier before touching the
     * list.
     */
    private static void addDamageInternal(int entityId, float damage, boolean isCritical, float critMultiplier, boolean remote) {
        if (!Float.isFinite(damage) || damage <= 0f || !Float.isFinite(critMultiplier)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        Entity entity = mc.level.getEntity(entityId);
        if (entity == null) {
            return;
        }

        // The start point is 0.5 blocks above the top of the entity's bounding box.
        double x = entity.getX();
        double y = entity.getY() + entity.getBbHeight() + 0.5;
        double z = entity.getZ();

        // A remote number first replaces the oldest remote one when 32 exist, then is discarded if
        // the list still holds 64 with no remote entry to evict; a local number at 64 evicts the
        // oldest remote one, or else the oldest of any kind, so it is always added.
        if (remote) {
            if (countRemoteNumbers() >= MAX_REMOTE_NUMBERS) {
                removeOldestRemote();
            }
            if (activeNumbers.size() >= MAX_ACTIVE_NUMBERS && !removeOldestRemote()) {
                return;
            }
        } else if (activeNumbers.size() >= MAX_ACTIVE_NUMBERS) {
            if (!removeOldestRemote()) {
                activeNumbers.remove(0);
            }
        }

        activeNumbers.add(new FloatingNumber(entityId, damage, isCritical, critMultiplier, remote, x, y, z));
    }

    private static int countRemoteNumbers() {
        int count = 0;
        for (FloatingNumber number : activeNumbers) {
            if (number.remote) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first remote entry found is the oldest, given the list's append order.
     */
    private static boolean removeOldestRemote() {
        for (int i = 0; i < activeNumbers.size(); i++) {
            if (activeNumbers.get(i).remote) {
                activeNumbers.remove(i);
                return true;
            }
        }
        return false;
    }

    public static void addDamage(int entityId, float damage, boolean isCritical) {
        addDamage(entityId, damage, isCritical, 0f);
    }

    /**
     * Empties the list when there is no player or level, so numbers never carry over once either
     * is gone; remote numbers go as soon as the option is off or their start point leaves the
     * range.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            activeNumbers.clear();
            return;
        }

        Iterator<FloatingNumber> it = activeNumbers.iterator();
        boolean globalEnabled = DamageIndicatorConfig.isGlobalPlayerFloatingDamageNumbersEnabled();
        while (it.hasNext()) {
            FloatingNumber fn = it.next();

            if (fn.remote && !globalEnabled) {
                it.remove();
                continue;
            }

            if (fn.remote && !isWithinGlobalPlayerRange(fn.startX, fn.startY, fn.startZ)) {
                it.remove();
                continue;
            }

            fn.ageTicks++;

            // Age starts at 0, so a number is removed on its 31st tick; by age 30 its alpha is
            // already 0 and rendering skips it.
            if (fn.ageTicks > LIFETIME_TICKS) {
                it.remove();
            }
        }
    }

    /**
     * Walks from the end so the newest numbers take the 32 draws first; this pass only reads the
     * list, leaving removal to the tick handler.
     */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiEvent.Post event) {
        if (activeNumbers.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }

        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.position();

        GuiGraphics guiGraphics = event.getGuiGraphics();
        Font font = mc.font;
        int rendered = 0;
        for (int i = activeNumbers.size() - 1; i >= 0; i--) {
            if (rendered >= MAX_RENDERED_PER_FRAME) {
                break;
            }

            FloatingNumber fn = activeNumbers.get(i);
            // Age 10 at partial tick 0.5 gives 10.5 / 30 = 0.35, i.e. 0.525 blocks of rise.
            float progress = (fn.ageTicks + partialTicks) / LIFETIME_TICKS;
            progress = Math.min(1.0f, progress);

            // Float division over the 15-tick fade window: age 20 at 0.5 gives 5.5 / 15 ≈ 0.37, so
            // alpha ≈ 0.63; nearly invisible numbers are skipped.
            float fadeProgress = (fn.ageTicks + partialTicks - FADE_START_TICKS) / (LIFETIME_TICKS - FADE_START_TICKS);
            float alpha = fadeProgress <= 0 ? 1.0f : 1.0f - Math.min(1.0f, fadeProgress);

            if (alpha <= 0.02f) {
                continue;
            }

            double worldX = fn.startX + fn.offsetX;
            double worldY = fn.startY + (progress * FLOAT_HEIGHT);
            double worldZ = fn.startZ + fn.offsetZ;

            ProjectedPoint projected = projectToScreen(mc, camera, cameraPos, worldX, worldY, worldZ);
            if (projected == null) {
                continue;
            }

            // Spawn throb: overshoot pop-in bounce over first 5 ticks
            float spawnThrob = 1.0f;
            // t runs from 0 to 1 over five ticks: t = 0 gives scale 0.5 and t = 0.4 gives 0.78,
            // and past 0.6 it eases from 1.2 to 1.0, e.g. t = 0.8 gives 1.1.
            float spawnAge = fn.ageTicks + partialTicks;
            if (spawnAge < 5.0f) {
                float t = spawnAge / 5.0f;
                spawnThrob = 0.5f + 0.7f * t;
                if (t > 0.6f) {
                    float settle = (t - 0.6f) / 0.4f;
                    spawnThrob = 1.2f - 0.2f * settle;
                }
            }

            float critBoost = (fn.isCritical && fn.critMultiplier > 0f) ? 1.25f : 1.0f;
            float scale = projected.scale * spawnThrob * critBoost;

            int color = (fn.isCritical && fn.critMultiplier > 0f) ? COLOR_GREEN_BRIGHT 
                    : (fn.isCritical ? COLOR_GREEN : COLOR_RED);
            int alphaInt = (int)(alpha * 255);
            int colorWithAlpha = (alphaInt << 24) | (color & 0x00FFFFFF);
            // Black outline carrying the fill's alpha, so both fade together.
            int outlineWithAlpha = (alphaInt << 24);

            renderCenteredOutlinedText(guiGraphics, font, fn.text, projected.x, projected.y,
                    scale, colorWithAlpha, outlineWithAlpha);
            rendered++;
        }
    }
    
    private static class ProjectedPoint {
        final float x, y;
    	final float scale;
        
        ProjectedPoint(float x, float y, float scale) {
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    /**
     * Pinhole projection that returns null for points behind the camera or within 0.05 blocks in
     * front of it, or more than 64 pixels off screen. The horizontal axis is the cross product of
     * look and up, and depth and the two screen offsets are dot products of the camera-relative
     * position with these axes.
     */
    private static ProjectedPoint projectToScreen(Minecraft mc, Camera camera, Vec3 cameraPos, 
                                                   double worldX, double worldY, double worldZ) {
        double relX = worldX - cameraPos.x;
        double relY = worldY - cameraPos.y;
        double relZ = worldZ - cameraPos.z;

        Vector3f look = new Vector3f(camera.forwardVector());
        Vector3f up = new Vector3f(camera.upVector());

        double rightX = look.y() * up.z() - look.z() * up.y();
        double rightY = look.z() * up.x() - look.x() * up.z();
        double rightZ = look.x() * up.y() - look.y() * up.x();

        double depth = relX * look.x() + relY * look.y() + relZ * look.z();
        if (depth <= 0.05) {
            return null;
        }

        double cameraX = relX * rightX + relY * rightY + relZ * rightZ;
        double cameraY = relX * up.x() + relY * up.y() + relZ * up.z();

        int guiWidth = mc.getWindow().getGuiScaledWidth();
        int guiHeight = mc.getWindow().getGuiScaledHeight();

        double fovRadians = Math.toRadians(mc.options.fov().get());
        // Focal length in GUI pixels from the vertical FOV option: fov 70 with GUI height 240
        // gives 120 / tan 35° ≈ 171, so a point 1 block right at depth 10 lands about 17 pixels
        // right of centre.
        double focalLength = (guiHeight / 2.0) / Math.tan(fovRadians / 2.0);

        float screenX = (float)(guiWidth / 2.0 + (cameraX * focalLength) / depth);
        float screenY = (float)(guiHeight / 2.0 - (cameraY * focalLength) / depth);
        
        float margin = 64;
        if (screenX < -margin || screenX > guiWidth + margin ||
            screenY < -margin || screenY > guiHeight + margin) {
            return null;
        }
        
        // Text shrinks with distance: at depth 10 this is 0.03 × 171 / 10 ≈ 0.51, raised to the
        // 0.85 minimum; at depth 2 it is about 2.57.
        float projectedScale = (float)(TEXT_SCALE * focalLength / depth);
        projectedScale = Math.max(MIN_GUI_SCALE, Math.min(MAX_GUI_SCALE, projectedScale));
        
        return new ProjectedPoint(screenX, screenY, projectedScale);
    }

    /**
     * Colours arrive with alpha already set; the text is centred on (cx, cy) after scaling, and
     * the outline copies are drawn before the fill so the fill covers them.
     */
    private static void renderCenteredOutlinedText(GuiGraphics guiGraphics, Font font, String text,
                                                    float cx, float cy, float scale,
                                                    int color, int outlineColor) {
        int textWidth = font.width(text);
        
        guiGraphics.pose().pushMatrix();

        guiGraphics.pose().translate(cx, cy);
        guiGraphics.pose().scale(scale, scale);

        int drawX = -textWidth / 2;
        int drawY = -font.lineHeight / 2;

        for (int[] offset : OUTLINE_OFFSETS) {
            guiGraphics.drawString(font, text, drawX + offset[0], drawY + offset[1], outlineColor, false);
        }

        guiGraphics.drawString(font, text, drawX, drawY, color, false);

        guiGraphics.pose().popMatrix();
    }
}
