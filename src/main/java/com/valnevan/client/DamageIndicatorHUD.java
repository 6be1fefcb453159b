/*
 * Keeps a running combo of the damage reported through onDamageDealt and draws it after each GUI
 * frame, beside one screen edge. Both entry points share static state: each hit bumps the count,
 * the total, the timestamp and a scale "throb". The render handler reads that state, decays the
 * throbs by frame time, and wipes it all once 5500 ms pass without a hit. Within 3500 ms of the
 * last hit it shows the hit count, a HIT or CRIT label and the running total; after that a larger
 * total-only summary takes over and fades out between 5000 and 5500 ms.
 */
package com.valnevan.client;

import com.valnevan.config.DamageIndicatorConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public class DamageIndicatorHUD {

    /**
     * Fixed US symbols keep a dot as the decimal separator under any default locale, and exactly
     * two fraction digits are shown, so 7.5f prints as "7.50" and 3f as "3.00".
     */
    private static final DecimalFormat DAMAGE_FORMAT = createDamageFormat();

    private static DecimalFormat createDamageFormat() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat format = new DecimalFormat("0.00", symbols);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format;
    }

    private static String formatDamage(float damage) {
        return DAMAGE_FORMAT.format(damage);
    }

    /**
     * Combo state written by onDamageDealt and read, decayed and cleared by onRenderOverlay; a
     * hitCount of 0 means no combo and nothing drawn. lastHitTime is wall-clock milliseconds.
     */
    private static int hitCount = 0;
    private static float totalDamage = 0.0f;
    private static long lastHitTime = 0;
    private static boolean lastHitWasCrit = false;
    private static float lastCritMultiplier = 0.0f;
    private static int critCount = 0;

    /**
     * throbAmount is added to 1.0 to scale the live view; each hit adds 0.35, capped at 0.45, and
     * it loses 0.003 per elapsed millisecond, so a full charge settles in 150 ms.
     */
    private static float throbAmount = 0.0f;
    private static final float THROB_HIT_CHARGE = 0.35f;
    private static final float THROB_MAX = 0.45f;
    private static final float THROB_DECAY_RATE = 0.003f;
    private static long lastRenderTime = 0;

    /**
     * The summary view has its own pulse: set once to 0.40 on entering the summary phase, it loses
     * 0.002 per millisecond and settles in 200 ms; the flag stops it recharging every frame.
     */
    private static float summaryThrobAmount = 0.0f;
    private static final float SUMMARY_THROB_CHARGE = 0.40f;
    private static final float SUMMARY_THROB_DECAY_RATE = 0.002f;
    private static boolean summaryThrobTriggered = false;

    /**
     * Timeline from the last hit: the CRIT label shows for the first 400 ms, the summary replaces
     * the live view at 5000 - 1500 = 3500 ms, and the fade runs from 5000 to 5500 ms.
     */
    private static final long FADE_DELAY_MS = 5000L;
    private static final long FADE_DURATION_MS = 500L;
    private static final long CRIT_FLASH_DURATION_MS = 400L;
    private static final long SUMMARY_BEFORE_FADE_MS = 1500L;
    private static final long SUMMARY_START_MS = FADE_DELAY_MS - SUMMARY_BEFORE_FADE_MS;

    private static final int COLOR_RED = 0xFF3333;
    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_RED_DARK = 0xAA1111;
    private static final int COLOR_GREEN = 0x55FF55;
    private static final int COLOR_GREEN_DARK = 0x22AA22;
    private static final int COLOR_GREEN_BRIGHT = 0x88FF88;
    private static final int COLOR_GREEN_BRIGHT_DARK = 0x44CC44;

    /**
     * Because lastHitTime moves to now, a hit during the summary or the fade puts the HUD back
     * into the full-opacity live view with the combo still counting.
     */
    public static void onDamageDealt(float damage, boolean isCritical, float critMultiplier) {
        hitCount++;
        totalDamage += damage;
        lastHitTime = System.currentTimeMillis();
        lastHitWasCrit = isCritical;
        lastCritMultiplier = critMultiplier;
        if (isCritical) {
            critCount++;
        }

        // A crit with a positive multiplier charges 0.35 × 1.5 = 0.525, which the cap turns into
        // 0.45 even from zero; a plain hit from rest gives 0.35, and a second quick one reaches
        // 0.70, capped to 0.45.
        float chargeAmount = (isCritical && critMultiplier > 0f) ? THROB_HIT_CHARGE * 1.5f : THROB_HIT_CHARGE;
        throbAmount = Math.min(THROB_MAX, throbAmount + chargeAmount);
        
        summaryThrobTriggered = false;
        summaryThrobAmount = 0.0f;
    }

    public static void onDamageDealt(float damage, boolean isCritical) {
        onDamageDealt(damage, isCritical, 0.0f);
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiEvent.Post event) {
        if (!DamageIndicatorConfig.isDamageIndicatorHudEnabled()) {
            return;
        }
        
        if (hitCount == 0) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        // State is kept while the GUI is hidden, and since timing uses the wall clock the combo
        // can expire meanwhile and be reset on the next visible frame.
        if (mc.player == null || mc.options.hideGui) {
            return;
        }

        long now = System.currentTimeMillis();
        long elapsed = now - lastHitTime;

        if (elapsed > FADE_DELAY_MS + FADE_DURATION_MS) {
            hitCount = 0;
            totalDamage = 0.0f;
            lastHitWasCrit = false;
            lastCritMultiplier = 0.0f;
            critCount = 0;
            throbAmount = 0.0f;
            summaryThrobAmount = 0.0f;
            summaryThrobTriggered = false;
            return;
        }

        // Linear fade after the delay: 5250 ms since the last hit gives 1 - 250 / 500 = 0.5.
        float alpha = 1.0f;
        if (elapsed > FADE_DELAY_MS) {
            long fadeTime = elapsed - FADE_DELAY_MS;
            alpha = 1.0f - (fadeTime / (float) FADE_DURATION_MS);
        }
        alpha = Math.max(0.0f, Math.min(1.0f, alpha));

        // Decay uses the time since the previous drawn frame; the first frame decays nothing, and
        // a long gap counts as at most 100 ms, so one frame removes at most 0.3 of throb and 0.2
        // of summary throb.
        long deltaMs;
        if (lastRenderTime == 0) {
            deltaMs = 0;
        } else {
            deltaMs = Math.min(now - lastRenderTime, 100);
        }
        lastRenderTime = now;
        throbAmount = Math.max(0.0f, throbAmount - (deltaMs * THROB_DECAY_RATE));
        summaryThrobAmount = Math.max(0.0f, summaryThrobAmount - (deltaMs * SUMMARY_THROB_DECAY_RATE));

        GuiGraphics guiGraphics = event.getGuiGraphics();
        Font font = mc.font;

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // The anchor sits 70 GUI-scaled pixels in from the configured edge at mid-height, and
        // every line below is placed relative to it.
        int anchorX = DamageIndicatorConfig.isDamageIndicatorHudLeft() ? 70 : screenWidth - 70;
        int anchorY = screenHeight / 2;

        int alphaInt = (int)(alpha * 255);
        if (alphaInt <= 0) {
            return;
        }

        boolean inSummaryPhase = elapsed >= SUMMARY_START_MS;

        if (inSummaryPhase) {
            if (!summaryThrobTriggered) {
                summaryThrobTriggered = true;
                summaryThrobAmount = SUMMARY_THROB_CHARGE;
            }
            
            float summaryScale = 1.0f + summaryThrobAmount;
            
            String damageStr = formatDamage(totalDamage);
            float damageNumScale = 2.8f * summaryScale;
            renderCenteredScaledText(guiGraphics, font, damageStr, anchorX, anchorY - 30,
                    damageNumScale, COLOR_RED, COLOR_RED_DARK, alphaInt, false);

            float damageTextScale = 2.5f * summaryScale;
            renderCenteredOutlinedText(guiGraphics, font, "DAMAGE", anchorX, anchorY + 16,
                    damageTextScale, COLOR_WHITE, COLOR_BLACK, alphaInt);
        } else {
            float throbScale = 1.0f + throbAmount;
            
            // Crit styling lasts only 400 ms after the last hit, even while the combo continues;
            // isRelicCrit also needs a positive multiplier, which picks the brighter green and a
            // label such as "CRIT 2.0x".
            boolean showCrit = lastHitWasCrit && elapsed < CRIT_FLASH_DURATION_MS;
            boolean isRelicCrit = showCrit && lastCritMultiplier > 0f;

            String hitCountStr = String.valueOf(hitCount);
            float hitCountScale = 2.0f * throbScale;
            int hitCountColor = isRelicCrit ? COLOR_GREEN_BRIGHT : (showCrit ? COLOR_GREEN : COLOR_RED);
            int hitCountShadow = isRelicCrit ? COLOR_GREEN_BRIGHT_DARK : (showCrit ? COLOR_GREEN_DARK : COLOR_RED_DARK);
            renderCenteredScaledText(guiGraphics, font, hitCountStr, anchorX, anchorY - 62,
                    hitCountScale, hitCountColor, hitCountShadow, alphaInt, false);

            float hitTextScale = 3.5f * throbScale;
            if (showCrit) {
                String critLabel = isRelicCrit 
                    ? String.format(Locale.US, "CRIT %.1fx", lastCritMultiplier)
                    : "CRIT";
                // While throbbing, the label grows an extra 5%: throbScale 1.45 gives 3.0 × 1.45 ×
                // 1.05 ≈ 4.57, while at rest it stays at 3.0.
                float critScale = 3.0f * (throbScale > 1.0f ? throbScale * 1.05f : throbScale);
                int critColor = isRelicCrit ? COLOR_GREEN_BRIGHT : COLOR_GREEN;

                // Measured with the same bold code the outlined-text helper prepends, then scaled,
                // so the clamps keep the drawn label 4 pixels from each edge; the left clamp runs
                // last and wins when the label is wider than the screen.
                String boldCritLabel = "§l" + critLabel;
                float critTextWidth = font.width(boldCritLabel) * critScale;
                int critAnchorX = anchorX;
                float rightEdge = anchorX + critTextWidth / 2.0f;
                float leftEdge = anchorX - critTextWidth / 2.0f;
                if (rightEdge > screenWidth - 4) {
                    critAnchorX = (int)(screenWidth - 4 - critTextWidth / 2.0f);
                }
                if (leftEdge < 4) {
                    critAnchorX = (int)(4 + critTextWidth / 2.0f);
                }
                renderCenteredOutlinedText(guiGraphics, font, critLabel, critAnchorX, anchorY - 12,
                        critScale, critColor, COLOR_BLACK, alphaInt);
            } else {
                renderCenteredOutlinedText(guiGraphics, font, "HIT", anchorX, anchorY - 12,
                        hitTextScale, COLOR_WHITE, COLOR_BLACK, alphaInt);
            }

            String damageStr = formatDamage(totalDamage);
            float damageScale = 1.8f * throbScale;
            int damageColor = isRelicCrit ? COLOR_GREEN_BRIGHT : (showCrit ? COLOR_GREEN : COLOR_RED);
            int damageShadow = isRelicCrit ? COLOR_GREEN_BRIGHT_DARK : (showCrit ? COLOR_GREEN_DARK : COLOR_RED_DARK);
            renderCenteredScaledText(guiGraphics, font, damageStr, anchorX, anchorY + 22,
                    damageScale, damageColor, damageShadow, alphaInt, true);
        }
    }

    /**
     * Moves the origin to (cx, cy) and scales about it, so drawing at minus half the unscaled
     * width and line height centres the text there at any scale. The shadow goes first, 1 unscaled
     * pixel down and right, so the main text covers it; pushMatrix and popMatrix keep the
     * transform out of later draws.
     */
    private static void renderCenteredScaledText(GuiGraphics guiGraphics, Font font, String text,
    		int cx, int cy, float scale, int color, int shadowColor, int alpha, boolean italic) {
        if (alpha <= 0) return;
        
        String displayText = italic ? "§o" + text : text;
        int textWidth = font.width(displayText);
        
        // Puts the 0 to 255 alpha into the top byte: alpha 127 with 0xFF3333 gives 0x7FFF3333.
        int colorWithAlpha = (alpha << 24) | (color & 0x00FFFFFF);
        int shadowWithAlpha = (alpha << 24) | (shadowColor & 0x00FFFFFF);
        
        guiGraphics.pose().pushMatrix();

        guiGraphics.pose().translate(cx, cy);
        guiGraphics.pose().scale(scale, scale);
        
        int drawX = -textWidth / 2;
        int drawY = -font.lineHeight / 2;
        guiGraphics.drawString(font, displayText, drawX + 1, drawY + 1, shadowWithAlpha, false);
        guiGraphics.drawString(font, displayText, drawX, drawY, colorWithAlpha, false);

        guiGraphics.pose().popMatrix();
    }

    /**
     * Centres like the helper above, but the text is made bold and ringed by eight copies in the
     * outline colour at each 1-pixel neighbour, diagonals included; the fill is drawn last to stay
     * on top.
     */
    private static void renderCenteredOutlinedText(GuiGraphics guiGraphics, Font font, String text,
    		int cx, int cy, float scale, int color, int outlineColor, int alpha) {
        if (alpha <= 0) return;

        String displayText = "§l" + text;
        int textWidth = font.width(displayText);
        
        int colorWithAlpha = (alpha << 24) | (color & 0x00FFFFFF);
        int outlineWithAlpha = (alpha << 24) | (outlineColor & 0x00FFFFFF);
        
        guiGraphics.pose().pushMatrix();

        guiGraphics.pose().translate(cx, cy);
        guiGraphics.pose().scale(scale, scale);

        int drawX = -textWidth / 2;
        int drawY = -font.lineHeight / 2;

        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                if (ox != 0 || oy != 0) {
                    guiGraphics.drawString(font, displayText, drawX + ox, drawY + oy, outlineWithAlpha, false);
                }
            }
        }

        guiGraphics.drawString(font, displayText, drawX, drawY, colorWithAlpha, false);

        guiGraphics.pose().popMatrix();
    }
}
