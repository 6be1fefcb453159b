package com.valnevan.client;

import com.valnevan.config.DamageIndicatorConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Renders custom boss health bars in place of the vanilla boss overlay,
 * with an optional entity portrait and damage leaderboard:
 *   Line 1: Boss name ... HP current/max
 *   Line 2: ████████████████████████████████  (health bar)
 */
public class BossBarRenderer {

    // ── Cached reflection ────────────────────────────────────────────────────

    private static Field eventsField;
    private static boolean eventsFieldResolved = false;

    public static int lastBossBarBottomY = 12;

    /**
     * Access the boss events map via reflection (the field is private in vanilla).
     */
    @SuppressWarnings("unchecked")
    public static Map<UUID, LerpingBossEvent> getBossEvents() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui == null) return Collections.emptyMap();
            BossHealthOverlay overlay = mc.gui.getBossOverlay();
            if (overlay == null) return Collections.emptyMap();
            // The flag is set before the lookup, so a failed lookup is not retried every frame;
            // eventsField then stays null and an empty map is returned from then on.
            if (!eventsFieldResolved) {
                eventsFieldResolved = true;
                try {
                    // The helper's name lookup is tried first; the plain field name "events" is
                    // the fallback when it throws.
                    eventsField = ObfuscationReflectionHelper.findField(
                            BossHealthOverlay.class, "f_93699_"
                    );
                } catch (Exception e) {
                    try {
                        eventsField = BossHealthOverlay.class.getDeclaredField("events");
                        eventsField.setAccessible(true);
                    } catch (NoSuchFieldException ignored) {}
                }
            }
            if (eventsField == null) return Collections.emptyMap();
            // Field.get returns the overlay's own map, not a snapshot, so iteration sees the
            // overlay's current bars.
            return (Map<UUID, LerpingBossEvent>) eventsField.get(overlay);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    // ── Color palette ──────────────────────────────────────────────────────
    private static final int COLOR_FRAME_GOLD     = 0xFFB8860B;   // dark gold border
    private static final int COLOR_FRAME_HIGHLIGHT = 0xFFDAA520;  // lighter gold for frame edges
    private static final int COLOR_FRAME_SHADOW    = 0xFF6B4E0A;  // deep amber shadow
    private static final int COLOR_PANEL_BG       = 0xE8101020;   // panel main fill (dark)
    private static final int COLOR_PANEL_TOP      = 0xE8181830;   // panel header tint (slightly lighter top)
    private static final int COLOR_BAR_BG         = 0xFF0A0A16;   // bar background (very dark)
    private static final int COLOR_BAR_BORDER     = 0xFF2A2A44;   // bar border (muted blue)
    private static final int[] LAYER_COLORS = new int[] {
            0xFFE53935,
            0xFFFFB300,
            0xFF43A047,
            0xFF00ACC1,
            0xFF1E88E5,
            0xFF8E24AA,
            0xFFD81B60
    };
    private static final int COLOR_TEXT_NAME      = 0xFFEEEEFF;   // boss name
    private static final int COLOR_TEXT_HP        = 0xFFCCCCDD;   // HP numbers
    private static final int COLOR_TEXT_GREEN     = 0xFF55FF55;   // self-damage highlight
    private static final int COLOR_HEADER_GOLD    = 0xFFE8C84A;   // "Damage Progress" header
    private static final int COLOR_SEPARATOR      = 0xFF3A3A55;   // separator line
    private static final int COLOR_RANK_DIM       = 0xFF777788;   // non-top rank text
    private static final int COLOR_RANK_GOLD      = 0xFFE8C84A;   // #1 rank (gold)
    private static final int COLOR_RANK_SILVER    = 0xFFCCCCDD;   // #2 rank (silver)
    private static final int COLOR_RANK_BRONZE    = 0xFFCD7F32;   // #3 rank (bronze)
    private static final int COLOR_PORTRAIT_BG    = 0xFF080814;   // portrait inner bg (very dark)
    private static final int COLOR_PORTRAIT_BORDER = 0xFF4A4A66;  // portrait frame border (grey-blue)

    // ── Rank medals ─────────────────────────────────────────────────────────
    private static final String ICON_CROWN   = "♛";  // #1 — crown
    /**
     * Ranks 2 and 3 share this glyph and are told apart only by getRankColor.
     */
    private static final String ICON_SILVER  = "◆";  // #2 — silver diamond
    private static final String ICON_BRONZE  = "◆";  // #3 — bronze diamond
    private static final String ICON_DEFAULT = "▸";  // other ranks
    /**
     * Leaderboard text is drawn at 75%; widths in that space are divided by this factor.
     */
    private static final float ENTRY_SCALE = 0.75f;

    private static final float TITLE_SCALE = 0.8f;

    /** Sentinel for reflection cache (no display method found). */
    private static final Object NO_DISPLAY_METHOD = new Object();

    /** Cache for getDisplay reflection — per class, not fixed method name. */
    private static final Map<Class<?>, Object> displayMethodCache = new ConcurrentHashMap<>();

    /** Cache for getTitle reflection — per display object class. */
    private static final Map<Class<?>, Object> titleGetterCache = new ConcurrentHashMap<>();

    // Portrait dimensions
    private static final int PORTRAIT_OUTER = 22;
    /**
     * The 22 - 18 difference gives a 2 px frame on each side.
     */
    private static final int PORTRAIT_INNER = 18;
    // Frame border width (4-sided border around the panel)
    private static final int FRAME_WIDTH = 2;

    /**
     * Highest priority sets the cancel before lower-priority listeners for the layer run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPreBossHealth(RenderGuiLayerEvent.Pre event) {
        // Only the vanilla boss overlay layer is cancelled, and only while the custom bars are
        // enabled.
        if (!event.getName().equals(VanillaGuiLayers.BOSS_OVERLAY)) return;
        if (!DamageIndicatorConfig.isBossBarEnabled()) return;
        event.setCanceled(true);
    }

    /**
     * Lowest priority draws after other post-GUI handlers, so the bars end up on top.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!DamageIndicatorConfig.isBossBarEnabled()) return;
        renderCustomBossBars(event.getGuiGraphics());
    }

    // ── Boss bar rendering ───────────────────────────────────────────────────

    private static void renderCustomBossBars(GuiGraphics guiGraphics) {
        Map<UUID, LerpingBossEvent> events = getBossEvents();
        // This runs before the empty check so it also receives an empty key set.
        BossDamageClientData.syncActiveBossBars(events.keySet());
        if (events.isEmpty()) {
            // The value is reset to its initial 12 when no bars are shown.
            lastBossBarBottomY = 12;
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        // Panels stack downward until they pass half the screen height.
        int maxY = (int) (screenHeight * 0.5f);
        int minBarWidth = DamageIndicatorConfig.getBossBarWidth();

        int padding = 4;          // outer gap between frame edge and inner content
        int y = 4;

        // Local player name for damage highlighting
        String myName = mc.player != null ? mc.player.getGameProfile().name() : "";

        int maxBossBars = DamageIndicatorConfig.getMaxBossBars();
        int bossBarCount = 0;
        int totalBossBars = events.size();
        int renderedCount = 0;

        // Put the prioritized boss first
        UUID prioritizedId = BossDamageClientData.getPrioritizedBossBarId();
        List<LerpingBossEvent> orderedEvents;
        if (prioritizedId != null && events.containsKey(prioritizedId)) {
            orderedEvents = new ArrayList<>(events.size());
            // The prioritized bar goes first; the rest follow in map order.
            orderedEvents.add(events.get(prioritizedId));
            for (Map.Entry<UUID, LerpingBossEvent> e : events.entrySet()) {
                if (!e.getKey().equals(prioritizedId)) orderedEvents.add(e.getValue());
            }
        } else {
            orderedEvents = new ArrayList<>(events.values());
        }

        for (LerpingBossEvent bossInfo : orderedEvents) {
            // bossBarCount is incremented before the test, so maxBossBars = 3 draws at most three
            // panels. The first panel ignores maxY.
            if (++bossBarCount > maxBossBars || (bossBarCount > 1 && y > maxY)) break;

            UUID bossBarId = bossInfo.getId();
            BossDamageClientData.BossData serverData = BossDamageClientData.getData(bossBarId);
            boolean layeredHealth = serverData != null && serverData.hasLayeredHealth();

            // Find boss entity for portrait
            LivingEntity bossEntity = findBossEntity(bossInfo, serverData);
            boolean hasPortrait = bossEntity != null;

            // Extract custom title (e.g., from CustomNPC mods)
            String entityTitle = extractEntityTitle(bossEntity);

            // The portrait is 22 px plus a 3 px gap before the text, i.e. 25 px.
            int portraitSpace = hasPortrait ? (PORTRAIT_OUTER + 3) : 0;

            // ── Layout: fixed heights for consistent spacing ──────────
            int barHeight  = 4;
            // Only the first panel shows the full leaderboard; later panels show just the viewer's
            // own share.
            boolean compact = bossBarCount > 1;

            // ── Compute content width before drawing ─────────────────
            Component nameComponent  = bossInfo.getName();
            String    rawName        = nameComponent.getString();
            // The width is measured the same way the name is drawn below: as the raw string when
            // it holds section-sign codes, as the component otherwise.
            boolean   rawNameHasFormatting = rawName.indexOf('\u00a7') >= 0;
            int nameWidth  = rawNameHasFormatting ? font.width(rawName) : font.width(nameComponent);
            float livePercentForDisplay = bossInfo.getProgress();
            float displayPercent = livePercentForDisplay;
            float displayHP = 0.0f;
            boolean hasNumericHp = serverData != null && serverData.maxHP > 0.0f;
            if (hasNumericHp) {
                // currentHP is clamped to [0, maxHP], so the text never exceeds the max or goes
                // negative, and displayPercent stays in [0, 1].
                displayHP = Math.max(0.0f, Math.min(serverData.currentHP, serverData.maxHP));
                displayPercent = displayHP / serverData.maxHP;
            }

            String hpText;
            if (hasNumericHp) {
                hpText = formatHP(displayHP) + " / " + formatHP(serverData.maxHP);
                if (layeredHealth) {
                    // Remaining layers are appended, e.g. "1200 / 2000  ×3".
                    hpText += "  \u00d7" + serverData.remainingHealthLayers;
                }
            } else {
                // Without numeric HP, the vanilla progress is shown as a percentage, e.g. 0.456
                // gives "46%".
                hpText = String.format("%.0f%%", livePercentForDisplay * 100f);
            }
            int hpTextWidth    = font.width(hpText);
            int minGap         = 12;
            int neededContent  = nameWidth + minGap + hpTextWidth;
            // Example: name 60 + gap 12 + HP text 50 + portrait 25 = 147, so a configured minimum
            // of 182 wins. The result is then capped at the screen width minus 18.
            int neededBar      = Math.max(minBarWidth, neededContent + portraitSpace);
            int maxWidth       = screenWidth - padding * 2 - 10;
            int barWidth       = Math.min(neededBar, maxWidth);

            // Panel dimensions
            int panelWidth  = barWidth + padding * 2;
            int panelX      = (screenWidth - panelWidth) / 2;
            int innerLeft   = panelX + padding;

            // Content area (inside portrait if present)
            int contentX   = innerLeft + portraitSpace;
            int contentW   = barWidth - portraitSpace;

            // Compute total panel height
            int panelHeight = calculatePanelHeight(font, serverData, barHeight, padding, hasPortrait, compact, myName, entityTitle != null);
            // The height from calculatePanelHeight must match the drawing steps below. Second and
            // later panels that would cross maxY are skipped and counted in "+N more"; the first
            // panel is always drawn.
            if (y + panelHeight > maxY && bossBarCount > 1) break;
            renderedCount++;

            // Resolve frame accent color — try the name color first, then the vanilla bar color
            int accent = COLOR_FRAME_GOLD;
            boolean hasCustomNameColor = false;
            int customNameClr = extractColorFromComponent(nameComponent);  // from the boss bar name
            if (bossEntity != null) {
                // 0xFFFFFFFF is the "no color found" sentinel returned by the extract helpers. The
                // entity's own names are only consulted when the bar name yields none.
                if (customNameClr == 0xFFFFFFFF) customNameClr = extractCustomNameColor(bossEntity); // from the entity's names
                if (customNameClr != 0xFFFFFFFF) {
                    // The extracted value is used as RGB and forced to full alpha.
                    accent = customNameClr | 0xFF000000;
                    hasCustomNameColor = true;
                } else {
                    accent = getBossBarColor(bossInfo.getColor());
                }
            } else {
                accent = getBossBarColor(bossInfo.getColor());
            }

            // ── Draw frame + fill ────────────────────────────────────
            renderFrame(guiGraphics, panelX, y, panelWidth, panelHeight, accent);
            // A new stratum makes the portrait and text draw above the panel fill.
            guiGraphics.nextStratum();

            int innerY = y + padding;

            // ── Name row + health bar ─────────────────────────────────
            int titleH          = (entityTitle != null) ? (int)(font.lineHeight * TITLE_SCALE) + 1 : 0;
            int nameHpRowHeight = font.lineHeight + titleH + 2 + barHeight;
            int actualTopHeight = hasPortrait ? Math.max(PORTRAIT_OUTER, nameHpRowHeight) : nameHpRowHeight;

            if (hasPortrait) {
                renderPortrait(guiGraphics, mc, bossEntity, innerLeft, innerY, accent);
                guiGraphics.nextStratum();
            }

            // Center content vertically within the top row when portrait is present
            int contentRowHeight = font.lineHeight + titleH + 2 + barHeight;
            // This centers the text and bar against the portrait. Example: lineHeight 9 with no
            // title gives 9 + 2 + 4 = 15; (22 - 15) / 2 = 3 px offset.
            int textBarYOffset   = hasPortrait ? (actualTopHeight - contentRowHeight) / 2 : 0;

            // Boss name — use custom color if available, otherwise white
            int nameColor = (customNameClr != 0xFFFFFFFF) ? (0xFF000000 | customNameClr) : 0xFFFFFFFF;
            if (rawNameHasFormatting) {
                guiGraphics.drawString(font, rawName, contentX, innerY + textBarYOffset, nameColor);
            } else {
                guiGraphics.drawString(font, nameComponent, contentX, innerY + textBarYOffset, nameColor);
            }

            // HP text (right-aligned)
            guiGraphics.drawString(font, hpText,
                contentX + contentW - hpTextWidth,
                innerY + textBarYOffset, COLOR_TEXT_HP);

            // Title (between name and health bar, scaled down)
            if (entityTitle != null) {
                int titleY = innerY + textBarYOffset + font.lineHeight + 1;
                // Use accent color when boss name uses a custom color, otherwise the default name color
                int titleColor = hasCustomNameColor ? accent : COLOR_TEXT_NAME;
                guiGraphics.pose().pushMatrix();
                guiGraphics.pose().translate(contentX, titleY);
                guiGraphics.pose().scale(TITLE_SCALE, TITLE_SCALE);
                guiGraphics.drawString(font, entityTitle, 0, 0, titleColor);
                guiGraphics.pose().popMatrix();
            }

            // Health bar
            int barY = innerY + textBarYOffset + font.lineHeight + titleH + 2;

            // Use server health percent if available
            float healthPercent;
            if (serverData != null && serverData.maxHP > 0) {
                healthPercent = Math.max(0.0f, Math.min(1.0f, displayPercent));
            } else {
                healthPercent = bossInfo.getProgress();
            }

            int barColor;
            if (layeredHealth) {
                // The layered color depends only on the remaining layer count, cycling through
                // LAYER_COLORS.
                barColor = getLayerColor(serverData.remainingHealthLayers);
            } else if (bossEntity != null) {
                if (hasCustomNameColor) {
                    // Custom name color — darken it as HP drops (keep hue)
                    float brightness = 0.4f + 0.6f * healthPercent; // 40% at 0 HP, 100% at full
                    // At half HP, brightness is 0.4 + 0.3 = 0.7.
                    barColor = brightenColor(accent, brightness);
                } else {
                    // No custom color — base color by hostile/passive/neutral
                    barColor = getHealthColor(bossEntity, healthPercent);
                }
            } else {
                // No entity — use vanilla bar color as base, dimmed at low HP
                int baseColor = getBossBarColor(bossInfo.getColor());
                // The floor is 45% brightness at 0 HP and full brightness at full HP.
                float brightness = 0.45f + 0.55f * healthPercent;
                barColor = brightenColor(baseColor, brightness);
            }
            if (layeredHealth) {
                // The track beneath the fill previews the next layer's color; on the last layer it
                // falls back to the plain bar background.
                int nextColor = serverData.remainingHealthLayers > 1
                    ? getLayerColor(serverData.remainingHealthLayers - 1)
                    : COLOR_BAR_BG;
                renderLayeredGradientBar(guiGraphics, contentX, barY, contentW, barHeight, healthPercent, barColor, nextColor, serverData.remainingHealthLayers > 1);
            } else {
                renderGradientBar(guiGraphics, contentX, barY, contentW, barHeight, healthPercent, barColor);
            }

            // Advance past top row
            innerY += actualTopHeight + 3;

            // ── Damage progress list ─────────────────────────────────
            if (serverData != null && DamageIndicatorConfig.isDamageProgressEnabled()
                    && !serverData.playerDamages.isEmpty()) {

                float totalDamage = 0;
                for (float d : serverData.playerDamages.values()) totalDamage += d;

                // The list appears only when the summed damage is positive; calculatePanelHeight
                // applies the same test.
                if (totalDamage > 0) {
                    // Thin separator line
                    int sepX = panelX + padding;
                    guiGraphics.fill(sepX, innerY, sepX + barWidth, innerY + 1, COLOR_SEPARATOR);
                    innerY += 2;

                    if (compact) {
                        // ── Compact: player's own damage percentage only ──
                        Float myDmg = serverData.playerDamages.get(myName);
                        if (myDmg != null && myDmg > 0) {
                            float pct = getDamageProgressPercent(myDmg, serverData);
                            guiGraphics.pose().pushMatrix();
                            guiGraphics.pose().translate(sepX + 6, innerY);
                            guiGraphics.pose().scale(ENTRY_SCALE, ENTRY_SCALE);
                            String compactLine = "▸ " + myName + "  " + String.format("%.2f%%", pct);
                            guiGraphics.drawString(font, compactLine, 0, 0, COLOR_TEXT_GREEN);
                            guiGraphics.pose().popMatrix();
                            innerY += (int)(font.lineHeight * ENTRY_SCALE) + 1;
                        }

                    } else {
                        // ── Full 2-column damage list ──
                        // Header: "Damage Progress" | ── decorative line ──

                        guiGraphics.pose().pushMatrix();
                        guiGraphics.pose().translate(sepX + 3, innerY);
                        guiGraphics.pose().scale(ENTRY_SCALE, ENTRY_SCALE);

                        String headerLabel = "Damage Progress";
                        guiGraphics.drawString(font, headerLabel, 0, 0, COLOR_HEADER_GOLD);

                        // Decorative line from "Damage Progress" exact width to panel edge
                        int headerTextW = font.width(headerLabel); // width at scale=1
                        int lineStartX = headerTextW + 4;           // 4px scaled gap after text
                        // Line extends to barWidth/0.75 (= barWidth in unscaled graphics coords)
                        int lineEndX   = (int)(barWidth / ENTRY_SCALE) - 4;
                        int lineY      = font.lineHeight / 2;
                        if (lineStartX + 8 < lineEndX) {
                            // The 0x44 alpha makes the line a translucent version of the header
                            // gold.
                            guiGraphics.fill(lineStartX, lineY, lineEndX, lineY + 1, 0x44E8C84A);
                        }

                        guiGraphics.pose().popMatrix();
                        innerY += (int)(font.lineHeight * ENTRY_SCALE) + 2;

                        // Two-column layout
                        int columnGap = 8;
                        // Example: a barWidth of 200 gives columns of 96 px with an 8 px gap.
                        int colWidth  = (barWidth - columnGap) / 2;
                        int indent    = 4;

                        int leftColX  = sepX + indent;            // column 1: ranks 1, 3, 5
                        int rightColX = sepX + colWidth + columnGap + indent; // column 2: ranks 2, 4 + self

                        // Build rank list
                        int totalEntries = serverData.playerDamages.size();
                        // With viewerAppended set, the last map entry is the viewer, who sits
                        // outside the shown top list. They are drawn with a "+" prefix and
                        // viewerRank instead of their list position.
                        boolean hasSelfExtra = serverData.viewerAppended && totalEntries > 0;

                        // Copy entries to a list for rank lookup
                        List<Map.Entry<String, Float>> entries = new ArrayList<>(serverData.playerDamages.entrySet());

                        // Build two-column pairs: 1-2 row 1, 3-4 row 2, 5+self row 3
                        int topCount = hasSelfExtra ? totalEntries - 1 : totalEntries;
                        // Rows hold pairs (ranks 1-2, 3-4, 5-6), capped at three. When the viewer
                        // is appended, they take the last right-hand slot, so at most five top
                        // entries show beside them. For example, four top entries plus self gives
                        // three rows, and self sits at row 3, right.
                        int rows = Math.min(3, (topCount + 1) / 2);
                        if (hasSelfExtra) {
                            // Ensure we have a row for self in column 2
                            rows = Math.max(rows, (topCount + 2) / 2);
                        }
                        rows = Math.min(3, rows);

                        // Pre-compute max prefix width for aligned percentages
                        int maxPrefixW = 0;
                        // The prefix width is taken over every top entry, including ones not
                        // shown, so names start at the same x in both columns.
                        for (int pi = 0; pi < topCount; pi++) {
                            int w = getPrefixWidth(font, pi + 1, false);
                            if (w > maxPrefixW) maxPrefixW = w;
                        }
                        if (hasSelfExtra) {
                            int w = getPrefixWidth(font, serverData.viewerRank, true);
                            if (w > maxPrefixW) maxPrefixW = w;
                        }
                        // Compute column-specific scaled dimensions
                        // Use SCALED width so the name truncation and right-align
                        // both operate in the same scaled coordinate space.
                        int scaledColW   = (int)(colWidth / ENTRY_SCALE) - indent;
                        int scaledRowH   = (int)(font.lineHeight * ENTRY_SCALE) + 2;
                        int rowY = innerY;

                        for (int row = 0; row < rows; row++) {
                            // Column 1
                            int leftIdx = row * 2;
                            if (leftIdx < topCount) {
                                // The displayed rank is the entry's position in playerDamages
                                // iteration order.
                                Map.Entry<String, Float> e = entries.get(leftIdx);
                                String pName = e.getKey();
                                float pct = getDamageProgressPercent(e.getValue(), serverData);
                                boolean isSelf = pName.equals(myName);
                                int displayRank = leftIdx + 1;
                                drawDamageEntry(guiGraphics, font, leftColX, rowY,
                                    displayRank, pName, pct, isSelf, false, scaledColW, maxPrefixW);
                            }

                            // Column 2
                            int rightIdx = row * 2 + 1;
                            if (hasSelfExtra && row == rows - 1) {
                                // Last row of column 2: self (always right-column)
                                Map.Entry<String, Float> selfEntry = entries.get(totalEntries - 1);
                                String pName = selfEntry.getKey();
                                float pct = getDamageProgressPercent(selfEntry.getValue(), serverData);
                                drawDamageEntry(guiGraphics, font, rightColX, rowY,
                                    serverData.viewerRank, pName, pct, true, true, scaledColW, maxPrefixW);
                            } else if (rightIdx < topCount) {
                                Map.Entry<String, Float> e = entries.get(rightIdx);
                                String pName = e.getKey();
                                float pct = getDamageProgressPercent(e.getValue(), serverData);
                                boolean isSelf = pName.equals(myName);
                                int displayRank = rightIdx + 1;
                                drawDamageEntry(guiGraphics, font, rightColX, rowY,
                                    displayRank, pName, pct, isSelf, false, scaledColW, maxPrefixW);
                            }

                            rowY += scaledRowH;
                        }

                        innerY = rowY;
                    }
                }
            }

            y += panelHeight + 3;
        }

        // "+N more" indicator
        int remaining = totalBossBars - renderedCount;
        if (remaining > 0) {
            String moreText = "+" + remaining + " more";
            int tw = font.width(moreText);
            guiGraphics.drawString(font, moreText, (screenWidth - tw) / 2, y, COLOR_RANK_DIM);
            y += font.lineHeight + 3;
        }

        // Records the y just below the last panel or the "+N more" line.
        lastBossBarBottomY = y;
    }

    /**
     * Calculate total panel height including portrait and damage list.
     */
    private static int calculatePanelHeight(Font font, BossDamageClientData.BossData serverData,
                                              int barHeight, int padding, boolean hasPortrait,
                                              boolean compact, String myName,
                                              boolean hasTitle) {
        int titleH = hasTitle ? (int)(font.lineHeight * TITLE_SCALE) + 1 : 0;
        int nameBarH = font.lineHeight + titleH + 2 + barHeight;  // name + title + gap + health bar
        int topSection = hasPortrait ? Math.max(PORTRAIT_OUTER, nameBarH) : nameBarH;
        // Top padding + top row + a 3 px gap, the same sequence the drawing code follows.
        int height = padding + topSection + 3;  // top padding + boss row + spacing after

        // Damage list
        if (serverData != null && DamageIndicatorConfig.isDamageProgressEnabled()
                && !serverData.playerDamages.isEmpty()) {
            float totalDamage = 0;
            for (float d : serverData.playerDamages.values()) totalDamage += d;

            if (totalDamage > 0) {
                height += 3;  // separator padding
                int scaledRowH = (int)(font.lineHeight * ENTRY_SCALE) + 2;

                if (compact) {
                    // One compact line for player's own %
                    Float myDmg = serverData.playerDamages.get(myName);
                    // A compact line takes space only when the viewer has positive damage, as in
                    // the drawing code.
                    if (myDmg != null && myDmg > 0) {
                        height += scaledRowH; // single line: name + percent
                    }
                } else {
                    // Header + 2-column rows
                    height += (int)(font.lineHeight * ENTRY_SCALE) + 2;
                    // Count rows: up to 3 rows of 2 columns, self included
                    int totalEntries = serverData.playerDamages.size();
                    boolean hasSelfExtra = serverData.viewerAppended && totalEntries > 0;
                    int topCount = hasSelfExtra ? totalEntries - 1 : totalEntries;
                    // This row count must stay identical to the render loop's logic, or the panel
                    // height and the drawn list will disagree.
                    int rows = Math.min(3, (topCount + 1) / 2);
                    if (hasSelfExtra) {
                        rows = Math.max(rows, (topCount + 2) / 2);
                    }
                    rows = Math.min(3, rows);
                    height += rows * scaledRowH;
                }
            }
        }

        height += padding;  // bottom padding
        return height;
    }

    // ── Rank helpers ─────────────────────────────────────────────────────────

    /** Get the rank icon for damage leaderboard position. Returns crown for #1. */
    private static String getRankIcon(int rank) {
        return switch (rank) {
            case 1  -> ICON_CROWN;
            case 2  -> ICON_SILVER;
            case 3  -> ICON_BRONZE;
            default -> ICON_DEFAULT;
        };
    }

    /** Get the color for the rank icon/number. */
    private static int getRankColor(int rank) {
        return switch (rank) {
            case 1  -> COLOR_RANK_GOLD;
            case 2  -> COLOR_RANK_SILVER;
            case 3  -> COLOR_RANK_BRONZE;
            default -> COLOR_RANK_DIM;
        };
    }

    /** Draw a damage entry with rank icon + number + name + aligned percentage. */
    private static void drawDamageEntry(GuiGraphics guiGraphics, Font font,
                                         int x, int y, int rank, String name, float pct,
                                         boolean isSelf, boolean plusPrefix,
                                         int maxWidth, int fixedPrefixWidth) {
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(x, y);
        guiGraphics.pose().scale(ENTRY_SCALE, ENTRY_SCALE);

        // Colors
        int rankColor    = isSelf ? COLOR_TEXT_GREEN : getRankColor(rank);
        int nameColor    = isSelf ? COLOR_TEXT_GREEN : COLOR_TEXT_NAME;
        int numColor     = isSelf ? COLOR_TEXT_GREEN : COLOR_RANK_DIM;
        int pctColor     = isSelf ? COLOR_TEXT_GREEN : COLOR_RANK_DIM;

        // Build prefix: icon + rank number (grouped tightly)
        String icon = getRankIcon(rank);
        String prefix = plusPrefix ? "+ " : "";
        String iconPart = prefix + icon + " ";
        String rankNum  = rank + " : ";
        String pctStr   = String.format("%.2f%%", pct);
        int pctW = font.width(pctStr);

        // Truncate name manually (append ".." inside the barWidth allowance)
        // Available space for name = maxWidth - fixedPrefixWidth - pctW - gap
        int nameAreaW = maxWidth - fixedPrefixWidth - pctW - 2;
        String nameStr = name;
        // Only names longer than two characters are cut. The loop keeps at least one character,
        // then appends "..".
        if (font.width(nameStr) > nameAreaW && nameStr.length() > 2) {
            while (font.width(nameStr) + font.width("..") > nameAreaW && nameStr.length() > 1) {
                nameStr = nameStr.substring(0, nameStr.length() - 1);
            }
            nameStr += "..";
        }

        // Self highlight bar (at far left before icon)
        if (isSelf) {
            // The marker sits left of the origin, inside the column indent.
            guiGraphics.fill(-5, 0, -3, font.lineHeight - 1, COLOR_TEXT_GREEN);
        }

        // Draw icon + rank number with rank color
        int drawX = 0;
        guiGraphics.drawString(font, iconPart, drawX, 0, rankColor);
        drawX += font.width(iconPart);
        guiGraphics.drawString(font, rankNum, drawX, 0, numColor);

        // Draw name at fixed offset
        guiGraphics.drawString(font, nameStr, fixedPrefixWidth, 0, nameColor);

        // Right-align percentage
        guiGraphics.drawString(font, pctStr,
            maxWidth - pctW, 0, pctColor);

        guiGraphics.pose().popMatrix();
    }

    /** Calculate the width of icon + rank number text for a given rank. */
    private static int getPrefixWidth(Font font, int rank, boolean plusPrefix) {
        // This must build the same strings as drawDamageEntry, or the aligned names drift.
        String prefix = plusPrefix ? "+ " : "";
        String iconPart = prefix + getRankIcon(rank) + " ";
        String rankNum = rank + " : ";
        return font.width(iconPart) + font.width(rankNum);
    }

    // ── Frame rendering ──────────────────────────────────────────────────────

    /**
     * Renders a 4-sided colored frame border with inner fill.
     * The frame wraps the entire panel — top, bottom, left, right.
     */
    private static void renderFrame(GuiGraphics guiGraphics,
                                     int x, int y, int w, int h,
                                     int accent) {
        int fw = FRAME_WIDTH;
        // Channels are clamped at 255, so bright accents saturate in the highlight.
        int hi = brightenColor(accent, 1.5f);   // light highlight edge
        int sh = brightenColor(accent, 0.5f);   // dark shadow edge

        // Full-panel border frame with 3D bevel
        guiGraphics.fill(x,       y,       x + w, y + fw,   accent);  // top
        guiGraphics.fill(x,       y+h-fw,  x + w, y + h,    accent);  // bottom
        // The side edges span only between the top and bottom edges so they do not overdraw them.
        guiGraphics.fill(x,      y+fw, x+fw, y+h-fw, accent);  // left
        guiGraphics.fill(x+w-fw, y+fw, x+w,  y+h-fw, accent);  // right

        // 3D bevel highlights on frame edges
        guiGraphics.fill(x + fw,  y + fw,   x + w - fw,  y + fw    + 1, hi);  // top highlight
        guiGraphics.fill(x + fw,  y + h - fw - 1, x + w - fw, y + h - fw, sh); // bottom shadow

        // Inner fill (between frame border fw px all around)
        int ix = x + fw, iy = y + fw;
        // The inner fill leaves the highlight row above and the shadow row below uncovered.
        int iw = w - fw * 2;
        int ih = h - fw * 2;
        // Top portion with slightly lighter tint, below the highlight row
        guiGraphics.fill(ix, iy + 1, ix + iw, iy + 4, COLOR_PANEL_TOP);
        // Main fill
        guiGraphics.fill(ix, iy + 4, ix + iw, iy + ih - 1, COLOR_PANEL_BG);
    }

    // ── Portrait rendering ───────────────────────────────────────────────────

    /** Renders a clipped entity portrait inside a trimmed frame. */
    public static void renderPortrait(GuiGraphics guiGraphics, Minecraft mc,
                                       LivingEntity entity, int x, int y) {
        renderPortrait(guiGraphics, mc, entity, x, y, PORTRAIT_OUTER, PORTRAIT_INNER, COLOR_FRAME_GOLD);
    }

    public static void renderPortrait(GuiGraphics guiGraphics, Minecraft mc,
                                       LivingEntity entity, int x, int y, int accent) {
        renderPortrait(guiGraphics, mc, entity, x, y, PORTRAIT_OUTER, PORTRAIT_INNER, accent);
    }

    public static void renderPortrait(GuiGraphics guiGraphics, Minecraft mc,
                                       LivingEntity entity, int x, int y,
                                       int outerSize, int innerSize) {
        renderPortrait(guiGraphics, mc, entity, x, y, outerSize, innerSize, COLOR_FRAME_GOLD);
    }

    public static void renderPortrait(GuiGraphics guiGraphics, Minecraft mc,
                                       LivingEntity entity, int x, int y,
                                       int outerSize, int innerSize, int accent) {
        // The default frame thickness is (22 - 18) / 2 = 2 px.
        int fw = (outerSize - innerSize) / 2;   // frame thickness around the inner area
        int ix = x + fw, iy = y + fw;
        int iEx = ix + innerSize, iEy = iy + innerSize;

        // ── Layered frame ───────────────────────────────────────────
        // 1) Solid frame — ensures no gaps or semi-transparent edges
        guiGraphics.fill(x, y, x + outerSize, y + outerSize, COLOR_PORTRAIT_BORDER);

        // 2) Inner dark background — fills the frame interior exactly
        guiGraphics.fill(ix, iy, iEx, iEy, COLOR_PORTRAIT_BG);

        // 3) Clipped entity render — within stratum above bg so entity isn't
        //    overwritten by subsequent fills.
        guiGraphics.nextStratum();
        // The entity render is clipped to the inner square so the model cannot spill over the
        // frame.
        guiGraphics.enableScissor(ix, iy, iEx, iEy);
        try {
            int renderX = x + outerSize / 2;

            // Fit body within inner area
            float mobH = entity.getBbHeight();
            float mobW = entity.getBbWidth();
            // Only the top 40% of the mob's height is fitted to the box. For a 1.8 x 0.6 mob in an
            // 18 px box: scaleH = 14.4 / 0.72 = 20, scaleW = 15.3 / 0.6 = 25.5, so the scale is
            // 20.
            float vis = mobH * 0.4f;
            float scaleH = (innerSize * 0.8f) / Math.max(vis, 0.2f);
            float scaleW = (innerSize * 0.85f) / Math.max(mobW, 0.2f);
            float rawScale = Math.min(scaleH, scaleW);

            int scale = (int) rawScale;
            // The scale is clamped to [3, innerSize * 3], which is [3, 54] for the default 18 px
            // box.
            if (scale > innerSize * 3) scale = innerSize * 3;
            if (scale < 3) scale = 3;

            float targetRelYF = innerSize * 0.4f;
            float standRelYF  = mobH * 0.8f;
            // The feet are placed far below the box (iy + 7.2 + 1.44 * 20 = iy + 36 in the example
            // above), so the scissor leaves only the head and upper body visible.
            float bottomYF    = iy + targetRelYF + standRelYF * scale;
            int bottomY       = (int) bottomYF;

            // Save entity state
            float origYBodyRot  = entity.yBodyRotO;
            float origYRot      = entity.yRotO;
            float origXRot      = entity.xRotO;

            // Face camera
            entity.yBodyRotO = 180f;
            entity.yRotO     = 180f;
            entity.xRotO     = 0.0f;

            // Render entity with fixed mouse offsets (yMouse=-5 tilts slightly upward)
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                guiGraphics, ix, iy, iEx, bottomY, scale,
                0.0f, 0.0f, -5.0f, entity);

            entity.yBodyRotO = origYBodyRot;
            entity.yRotO     = origYRot;
            entity.xRotO     = origXRot;

        } catch (Exception ignored) {
        } finally {
            // The finally block always releases the scissor. The extra stratum lets the corner
            // accents draw over the entity.
            guiGraphics.nextStratum();
            guiGraphics.disableScissor();
        }

        // ── Corner accents (scaled to frame size) ───────────────
        int a = Math.max(3, outerSize / 7);
        // Top-left
        guiGraphics.fill(x, y, x + a, y + 1, accent);
        guiGraphics.fill(x, y, x + 1, y + a, accent);
        // Top-right
        guiGraphics.fill(x + outerSize - a, y, x + outerSize, y + 1, accent);
        guiGraphics.fill(x + outerSize - 1, y, x + outerSize, y + a, accent);
        // Bottom-left
        guiGraphics.fill(x, y + outerSize - 1, x + a, y + outerSize, accent);
        guiGraphics.fill(x, y + outerSize - a, x + 1, y + outerSize, accent);
        // Bottom-right
        guiGraphics.fill(x + outerSize - a, y + outerSize - 1, x + outerSize, y + outerSize, accent);
        guiGraphics.fill(x + outerSize - 1, y + outerSize - a, x + outerSize, y + outerSize, accent);
    }

    // ── Health bar rendering ─────────────────────────────────────────────────

    /**
     * Renders a health bar with gradient fill (lighter top, darker bottom)
     * and a 1px visible border.
     */
    public static void renderGradientBar(GuiGraphics guiGraphics, int x, int y,
                                          int width, int height, float percent, int baseColor) {
        // Outer border (1px visible)
        guiGraphics.fill(x - 1, y - 1, x + width + 1, y, COLOR_BAR_BORDER);
        guiGraphics.fill(x - 1, y + height, x + width + 1, y + height + 1, COLOR_BAR_BORDER);
        guiGraphics.fill(x - 1, y, x, y + height, COLOR_BAR_BORDER);
        guiGraphics.fill(x + width, y, x + width + 1, y + height, COLOR_BAR_BORDER);

        // Background track
        guiGraphics.fill(x, y, x + width, y + height, COLOR_BAR_BG);

        // Fill portion
        int fillW = Math.max(0, (int)(width * Math.min(1.0f, Math.max(0.0f, percent))));
        // For a 4 px bar: one bright row, one base row, then two dark rows.
        if (fillW > 0) {
            int colBright = brightenColor(baseColor, 1.4f);   // top — lighter
            int colDark   = brightenColor(baseColor, 0.7f);   // bottom — darker

            // Simulate gradient with 3 horizontal bands
            int halfH = height / 2;
            // Top highlight row (1px)
            guiGraphics.fill(x, y, x + fillW, y + 1, colBright);
            // Main fill (solid)
            guiGraphics.fill(x, y + 1, x + fillW, y + halfH, baseColor);
            // Bottom darker row
            guiGraphics.fill(x, y + halfH, x + fillW, y + height, colDark);
        }
    }

    private static void renderLayeredGradientBar(GuiGraphics guiGraphics, int x, int y,
                                                  int width, int height, float percent,
                                                  int currentColor, int nextColor, boolean hasNextLayer) {
        guiGraphics.fill(x - 1, y - 1, x + width + 1, y, COLOR_BAR_BORDER);
        guiGraphics.fill(x - 1, y + height, x + width + 1, y + height + 1, COLOR_BAR_BORDER);
        guiGraphics.fill(x - 1, y, x, y + height, COLOR_BAR_BORDER);
        guiGraphics.fill(x + width, y, x + width + 1, y + height, COLOR_BAR_BORDER);

        // Track shows the next layer's color (dimmed) when another layer remains
        guiGraphics.fill(x, y, x + width, y + height, hasNextLayer ? brightenColor(nextColor, 0.72f) : COLOR_BAR_BG);

        // The fill is drawn the same way as renderGradientBar, but over the next-layer track.
        int fillW = Math.max(0, (int)(width * Math.min(1.0f, Math.max(0.0f, percent))));
        if (fillW > 0) {
            int halfH = height / 2;
            guiGraphics.fill(x, y, x + fillW, y + 1, brightenColor(currentColor, 1.4f));
            guiGraphics.fill(x, y + 1, x + fillW, y + halfH, currentColor);
            guiGraphics.fill(x, y + halfH, x + fillW, y + height, brightenColor(currentColor, 0.7f));
        }
    }

    /**
     * When layers expand the pool, it is maxHP times totalHealthLayers. Example: 750 damage
     * against 1000 HP with 3 layers is 25%. A zero pool gives 0.
     */
    private static float getDamageProgressPercent(float damage, BossDamageClientData.BossData serverData) {
        float totalHealthPool = serverData.layersExpandHealthPool
                ? serverData.maxHP * serverData.totalHealthLayers
                : serverData.maxHP;
        return totalHealthPool > 0 ? (damage / totalHealthPool) * 100f : 0f;
    }

    /**
     * A progress at zero while HP and layers remain is read as a fresh full layer.
     */
    private static float normalizeLayerPercent(float livePercent, BossDamageClientData.BossData serverData) {
        float clamped = Math.max(0.0f, Math.min(1.0f, livePercent));
        if (clamped <= 0.0001f && serverData.currentHP > 0.0f && serverData.remainingHealthLayers > 0) {
            return 1.0f;
        }
        return clamped;
    }

    private static int getLayerColor(int remainingLayers) {
        // One remaining layer maps to index 0; eight wraps back to index 0. Zero or negative
        // counts are treated as one.
        int index = Math.floorMod(Math.max(1, remainingLayers) - 1, LAYER_COLORS.length);
        return LAYER_COLORS[index];
    }

    // ── Color helper ─────────────────────────────────────────────────────────

    /** Brightens an ARGB color by a factor. factor > 1.0 = lighter, < 1.0 = darker. */
    public static int brightenColor(int color, float factor) {
        int a = (color >> 24) & 0xFF;
        // Zero alpha is treated as opaque, so plain RGB input comes out visible. Example:
        // 0xFF804020 at 1.5 gives 0xFFC06030.
        if (a == 0) a = 0xFF;
        int r = Math.min(255, (int)(((color >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int)(((color >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int)((color & 0xFF) * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ── Entity title extraction (CustomNPC) ────────────────────────────────

    /**
     * Extracts the title from a CustomNPC entity.
     * Returns null for vanilla mobs or if the entity has no title set.
     */
    private static String extractEntityTitle(LivingEntity entity) {
        if (entity == null) return null;

        try {
            Object display = getCustomNpcDisplay(entity);
            if (display == null) return null;

            Class<?> displayClass = display.getClass();
            // The getTitle lookup is cached per display class; the sentinel records that the
            // method is absent.
            Object titleMethodORSentinel = titleGetterCache.computeIfAbsent(displayClass, dc -> {
                try { return dc.getMethod("getTitle"); } catch (NoSuchMethodException e) { return NO_DISPLAY_METHOD; }
            });
            if (titleMethodORSentinel == NO_DISPLAY_METHOD) return null;

            Object result = ((Method) titleMethodORSentinel).invoke(display);
            if (result instanceof String title) {
                // A blank title is treated as no title.
                title = title.trim();
                return title.isEmpty() ? null : title;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Obtains the CustomNPC display object from an entity via reflection.
     * Uses per-class cache to handle different entity types correctly.
     */
    private static Object getCustomNpcDisplay(LivingEntity entity) throws ReflectiveOperationException {
        Class<?> clazz = entity.getClass();
        Object cached = displayMethodCache.computeIfAbsent(clazz, c -> {
            // 1) getDisplay() method
            try {
                // getMethod also finds public methods inherited from superclasses.
                return c.getMethod("getDisplay"); // return java.lang.reflect.Method
            } catch (NoSuchMethodException ignored) {}

            // 2) "display" field (walk class hierarchy)
            Class<?> cls = c;
            // getDeclaredField sees only one class, so the search climbs the superclasses. The
            // result is cached per entity class, so the walk runs once per class.
            while (cls != null && cls != Object.class) {
                try {
                    Field field = cls.getDeclaredField("display");
                    field.setAccessible(true);
                    return field; // return java.lang.reflect.Field
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                }
            }
            return NO_DISPLAY_METHOD; // sentinel — no display method found
        });

        if (cached == NO_DISPLAY_METHOD) return null;
        if (cached instanceof Method) {
            return ((Method) cached).invoke(entity);
        } else {
            return ((Field) cached).get(entity);
        }
    }

    // ── Entity lookup ────────────────────────────────────────────────────────

    /** Find the boss entity in the world. */
    private static LivingEntity findBossEntity(LerpingBossEvent bossInfo, BossDamageClientData.BossData serverData) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;

        // Try by entity ID first (from server data)
        if (serverData != null) {
            // The server-supplied entity id is tried first; name matching is only the fallback.
            Entity entity = mc.level.getEntity(serverData.entityId);
            if (entity instanceof LivingEntity) {
                return (LivingEntity) entity;
            }
        }

        // Fallback: search by name in a radius around the player
        if (mc.player != null) {
            String bossName = bossInfo.getName().getString();
            try {
                // Exact plain-text name match within 64 blocks of the player's box. If several
                // match, the first returned is used.
                List<LivingEntity> matches = mc.level.getEntitiesOfClass(
                    LivingEntity.class,
                    mc.player.getBoundingBox().inflate(64),
                    e -> e.getName().getString().equals(bossName)
                );
                if (!matches.isEmpty()) {
                    return matches.get(0);
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    // ── Bar color from enum ──────────────────────────────────────────────────

    /** Convert BossBarColor enum to ARGB color. */
    private static int getBossBarColor(BossEvent.BossBarColor color) {
        return switch (color) {
            case PINK   -> 0xFFFF69B4;
            case BLUE   -> 0xFF5599FF;
            case RED    -> 0xFFCC3333;
            case GREEN  -> 0xFF55CC55;
            case YELLOW -> 0xFFDDCC33;
            case PURPLE -> 0xFFAA33CC;
            case WHITE  -> 0xFFCCCCCC;
            // Any other color falls back to red.
            default     -> 0xFFCC3333;
        };
    }

    // ── Custom color extraction ──────────────────────────────────────────────

    /** Extracts the RGB color from a Component's style(s), or 0xFFFFFFFF if none. */
    public static int extractColorFromComponent(Component component) {
        if (component == null) return 0xFFFFFFFF;

        TextColor rootColor = component.getStyle().getColor();
        if (rootColor != null) {
            return rootColor.getValue();
        }

        // Only direct siblings are checked, not nested children. The first styled sibling wins.
        for (Component sibling : component.getSiblings()) {
            TextColor sibColor = sibling.getStyle().getColor();
            if (sibColor != null) {
                return sibColor.getValue();
            }
        }

        // The last resort is section-sign codes in the flattened text.
        return extractFormattingColor(component.getString());
    }

    /** Extracts a named color from legacy formatting codes in a plain string. */
    public static int extractFormattingColor(String plain) {
        if (plain == null) return 0xFFFFFFFF;

        // The loop stops one short of the end so charAt(i + 1) is always valid. The first color
        // code wins; non-color codes such as bold are skipped.
        for (int i = 0; i < plain.length() - 1; i++) {
            if (plain.charAt(i) != '\u00A7') continue;
            ChatFormatting fmt = ChatFormatting.getByCode(plain.charAt(i + 1));
            if (fmt == null || !fmt.isColor()) continue;
            Integer fmtColor = fmt.getColor();
            if (fmtColor != null) return fmtColor;
        }
        return 0xFFFFFFFF;  // no color code found
    }

    /**
     * Order: name, then the display name, then the custom name tag. The first that yields a color
     * wins.
     */
    public static int extractCustomNameColor(LivingEntity entity) {
        // 1. Try the entity name (what getName() returns)
        int color = extractColorFromComponent(entity.getName());
        if (color != 0xFFFFFFFF) return color;

        // 2. Try getDisplayName()
        color = extractDisplayNameColor(entity);
        if (color != 0xFFFFFFFF) return color;

        // 3. Try custom name via vanilla getter (Minecraft custom name tag)
        return extractColorFromComponent(entity.getCustomName());
    }

    /**
     * Calls {@code getDisplayName()} via reflection to extract the color from
     * the display name component tree. getMethod() also finds public methods
     * inherited from superclasses.
     */
    private static int extractDisplayNameColor(LivingEntity entity) {
        try {
            Method method = entity.getClass().getMethod("getDisplayName");
            Object result = method.invoke(entity);
            // A non-Component result counts as no color.
            if (!(result instanceof Component displayName)) return 0xFFFFFFFF;
            return extractColorFromComponent(displayName);
        } catch (ReflectiveOperationException e) {
            return 0xFFFFFFFF;
        }
    }

    // ── Health-based color ───────────────────────────────────────────────────

    /**
     * Returns a health-state color based on entity type and HP percentage:
     *
     * - Hostile  (Monster / MobCategory.MONSTER / targeting player): red → dark crimson
     * - Passive  (Animal / CREATURE / AMBIENT / WATER_CREATURE):    green → dark olive
     * - Neutral  (other):                                           blue → dark indigo
     *
     * The color is interpolated linearly between the low-HP and full-HP values.
     */
    public static int getHealthColor(LivingEntity entity, float healthPercent) {
        // Clamp to [0, 1]
        healthPercent = Math.max(0.0f, Math.min(1.0f, healthPercent));

        // Classify mob type
        MobCategory category = entity.getType().getCategory();
        boolean isHostile = entity instanceof Monster
                || category == MobCategory.MONSTER;

        // A mob that is not otherwise hostile counts as hostile while it targets a player.
        if (!isHostile && entity instanceof Mob mob) {
            // Neutral mobs targeting a player count as hostile
            try {
                LivingEntity target = mob.getTarget();
                if (target instanceof Player) {
                    isHostile = true;
                }
            } catch (Exception ignored) {
            }
        }

        // Passive applies only to non-hostile mobs; anything else falls to neutral blue.
        boolean isPassive = !isHostile && (
                entity instanceof Animal
                || category == MobCategory.CREATURE
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.AMBIENT);

        // Per-type: full-HP RGB and lowest-HP darker RGB
        int fullR, fullG, fullB;
        int lowR, lowG, lowB;
        if (isHostile) {
            fullR = 220; fullG = 55;  fullB = 55;   // bright vibrant red
            lowR  = 100; lowG  = 15;  lowB  = 15;   // very dark crimson
        } else if (isPassive) {
            fullR = 55;  fullG = 200; fullB = 55;    // bright vibrant green
            lowR  = 90;  lowG  = 70;  lowB  = 15;    // very dark olive/brown
        } else {
            fullR = 70;  fullG = 150; fullB = 255;   // bright vibrant blue
            lowR  = 55;  lowG  = 30;  lowB  = 120;   // very dark indigo
        }

        // Interpolate between low and full based on HP (0.0 → low, 1.0 → full)
        int r = (int)(lowR + (fullR - lowR) * healthPercent);
        int g = (int)(lowG + (fullG - lowG) * healthPercent);
        int b = (int)(lowB + (fullB - lowB) * healthPercent);

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Formats HP value for compact display. Whole numbers show without decimals; large numbers use K/M suffix. */
    public static String formatHP(float hp) {
        // 2_500_000 gives "2.5M" and 3_000_000 gives "3M".
        if (hp >= 1_000_000) {
            float val = hp / 1_000_000f;
            if (val == (int) val) return (int) val + "M";
            return String.format("%.1fM", val);
        }
        // The K suffix starts at 10_000, so four-digit values show in full: 12_345 gives "12.3K",
        // 10_000 gives "10K".
        if (hp >= 10_000) {
            float val = hp / 1_000f;
            if (val == (int) val) return (int) val + "K";
            return String.format("%.1fK", val);
        }
        // Whole values print without decimals, e.g. 9999.0 gives "9999".
        if (hp == Math.floor(hp) && !Float.isInfinite(hp) && hp <= Integer.MAX_VALUE) {
            return String.valueOf((int) hp);
        }
        // Fractional values keep one decimal, e.g. 12.5 gives "12.5".
        return String.format("%.1f", hp);
    }
}
