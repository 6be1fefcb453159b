/*
 * Draws a framed health panel for one non-player living entity on each GUI frame. The entity comes
 * from a camera ray trace first, and otherwise from the most recently damaged entity that is still
 * in range. onRenderOverlay picks the target and runs a fade state machine held in static fields.
 * renderEntityHealth then measures the text, wraps the name into at most two lines, sizes the
 * panel, and draws the frame, portrait, name, HP text, bar, and either a damage line or a debug
 * table. onEntityDamaged fills the recent-damage map, whose entries expire after three seconds or
 * when their id no longer resolves to the same entity. Display names are read reflectively through
 * per-class caches, and health is refreshed by throttled server requests.
 */
package com.valnevan.client;

import com.valnevan.command.SolsDICommand;
import com.valnevan.config.DamageIndicatorConfig;
import com.valnevan.network.DamageIndicatorNetwork;
import com.valnevan.network.EntityHealthRequestPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Shows an HP panel for the non-player entity under the crosshair, or for the most recently
 * damaged one, using its own ray trace limited by the configured range.
 */
public class EntityHealthRenderer {

    /**
     * Layout sizes are in GUI-scaled pixels. The portrait takes PORTRAIT_OUTER plus
     * PORTRAIT_MARGIN (23 pixels) to the left of the content column, and BAR_WIDTH is the minimum
     * content width outside debug mode.
     */
    private static final int BAR_WIDTH = 130;
    private static final int BAR_HEIGHT = 4;
    private static final int PANEL_PADDING = 3;
    private static final int PORTRAIT_OUTER = 20;
    private static final int PORTRAIT_INNER = 16;
    private static final int PORTRAIT_MARGIN = 3;

    private static final int DEBUG_BAR_WIDTH = 200;
    /**
     * The content column may grow past its base width for long names, but it is capped at this
     * share of the screen width, for example 264 pixels on a 480-wide screen.
     */
    private static final float MAX_CONTENT_WIDTH_RATIO = 0.55f;
    private static final int NAME_LINE_GAP = 1;

    /**
     * Maps each entity id to the earliest System.currentTimeMillis value at which another health
     * request may be sent. Entries are removed only by resetRecentDamageTargets.
     */
    private static final Map<Integer, Long> nextHealthRequestAt = new HashMap<>();
    private static final long HEALTH_REQUEST_INTERVAL_MS = 200L;
    /**
     * Three seconds in System.nanoTime units. A damaged entity stays eligible as the fallback
     * target for this long after its last recorded hit.
     */
    private static final long RECENT_DAMAGE_DISPLAY_NANOS = 3_000_000_000L;
    private static final Map<Integer, RecentDamageTarget> recentDamageTargets = new HashMap<>();
    /**
     * Grows by one on each recorded hit, so the newest entry can be found without comparing
     * timestamps. resetRecentDamageTargets sets it back to zero.
     */
    private static long recentDamageSequence = 0L;

    /**
     * The UUID is stored next to the int key so that an entry is dropped if its id later resolves
     * to a different entity.
     */
    private static class RecentDamageTarget {
        final UUID entityUuid;
        final long lastDamageNanos;
        final long sequence;

        RecentDamageTarget(UUID entityUuid, long lastDamageNanos, long sequence) {
            this.entityUuid = entityUuid;
            this.lastDamageNanos = lastDamageNanos;
            this.sequence = sequence;
        }
    }

    /**
     * Sentinel cached when a class has no usable accessor. ConcurrentHashMap cannot hold null, and
     * a null result from computeIfAbsent records nothing, so without the sentinel the reflective
     * search would repeat on every frame.
     */
    private static final Object NO_DISPLAY_METHOD = new Object();
    /**
     * Per entity class, holds either the Method or the Field that yields the display object, or
     * the sentinel.
     */
    private static final Map<Class<?>, Object> displayMethodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> displayNameGetterCache = new ConcurrentHashMap<>();

    /* ── Gold-box color palette ──────────────────────────────────── */
    private static final int COLOR_FRAME_GOLD      = 0xFFB8860B;
    private static final int COLOR_FRAME_HIGHLIGHT = 0xFFDAA520;
    private static final int COLOR_FRAME_SHADOW    = 0xFF6B4E0A;
    private static final int COLOR_PANEL_BG        = 0xE8101020;
    private static final int COLOR_PANEL_TOP       = 0xE8181830;
    private static final int COLOR_TEXT_NAME       = 0xFFEEEEFF;
    private static final int COLOR_TEXT_HP         = 0xFFCCCCDD;
    private static final int COLOR_TEXT_GREEN      = 0xFF55FF55;
    private static final int COLOR_SEPARATOR       = 0xFF3A3A55;

    /** Saved original crosshairPickEntity so we can restore it after rendering. */
    private static Entity savedCrosshairTarget = null;
    /** Last tracked entity ID for fade in/out detection. */
    private static int lastTargetId = -1;
    /** Fade-in/out alpha: 0.0 = invisible, 1.0 = fully visible. */
    private static float fadeAlpha = 0f;
    /** Timestamp when the target changed (for fade-in). */
    private static long lastTargetChangeTime = 0L;
    /** Fade-in duration in ms. */
    private static final long FADE_IN_MS = 150;
    /** Fade-out duration in ms. */
    private static final long FADE_OUT_MS = 300;
    /** Whether we are currently fading out (target just lost). */
    private static boolean fadingOut = false;
    /** The target last shown, whose panel fades out once it is lost. */
    private static LivingEntity fadeOutTarget = null;

    /**
     * Runs after the GUI has drawn each frame, at the lowest priority among handlers of this
     * event. A crosshair target wins over the recent-damage fallback. A dying crosshair entity is
     * rejected, but the fallback accepts dying entities, so a just-killed entity can still be
     * shown. Changes are detected by entity id, so switching straight between two live targets
     * restarts the fade-in from zero instead of fading out first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderOverlay(RenderGuiEvent.Post event) {
        if (!DamageIndicatorConfig.isEntityHealthEnabled()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.options.hideGui) return;

        LivingEntity target = getValidNormalTarget(mc, getConfiguredCrosshairTarget(mc), false);
        savedCrosshairTarget = null;

        if (target == null) {
            target = getRecentDamageTarget(mc);
        }

        // ── Fade in / out logic ──
        long now = System.currentTimeMillis();
        // -1 marks "no target". Any change of id, in either direction, stamps lastTargetChangeTime
        // and decides whether a fade-out has begun.
        int currentTargetId = target != null ? target.getId() : -1;
        if (currentTargetId != lastTargetId) {
            lastTargetId = currentTargetId;
            lastTargetChangeTime = now;
            fadingOut = (currentTargetId == -1);
        }
        long elapsed = now - lastTargetChangeTime;
        // While fading out, the panel keeps showing fadeOutTarget, the last entity drawn in the
        // fade-in branch, and alpha falls linearly over FADE_OUT_MS: 150 ms after losing the
        // target it is 1 - 150/300 = 0.5. Fading in rises over FADE_IN_MS, so alpha is 0.5 at 75
        // ms and stays at 1 from 150 ms on.
        if (fadingOut) {
            fadeAlpha = Math.max(0f, 1f - (float) elapsed / FADE_OUT_MS);
            target = fadeOutTarget;
        } else {
            fadeAlpha = Math.min(1f, (float) elapsed / FADE_IN_MS);
            fadeOutTarget = target;
        }

        // Below 0.01 the panel counts as gone. This also ends a fade-out after about 297 ms,
        // because 1 - 297/300 = 0.01.
        if (fadeAlpha <= 0.01f) return;
        if (target == null) return;

        renderEntityHealth(event.getGuiGraphics(), mc, target, fadeAlpha);
    }

    /**
     * Receives the id of an entity that was hit and ignores players and non-living entities.
     * Pruning first keeps expired entries from piling up. A repeat hit on the same id replaces its
     * entry with a fresh time and a higher sequence.
     */
    public static void onEntityDamaged(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        Entity entity = mc.level.getEntity(entityId);
        if (!(entity instanceof LivingEntity living) || entity instanceof Player) return;

        long now = System.nanoTime();
        pruneRecentDamageTargets(mc, now);
        recentDamageTargets.put(entityId, new RecentDamageTarget(living.getUUID(), now, ++recentDamageSequence));
    }

    /**
     * Clears all per-entity state and returns the fade machine to "no target, not fading". The
     * next target found therefore has a new id and fades in from zero.
     */
    public static void resetRecentDamageTargets() {
        recentDamageTargets.clear();
        recentDamageSequence = 0L;
        nextHealthRequestAt.clear();
        lastTargetId = -1;
        fadeAlpha = 0f;
        fadingOut = false;
    }

    /**
     * With no loaded level, no id can be resolved, so every entry is dropped instead of being
     * checked.
     */
    public static void pruneRecentDamageTargets() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            pruneRecentDamageTargets(mc, System.nanoTime());
        } else {
            recentDamageTargets.clear();
        }
    }

    /**
     * Removes an entry when it is older than three seconds, when its id no longer resolves to a
     * living non-player entity, or when the resolved entity's UUID differs from the recorded one.
     */
    private static void pruneRecentDamageTargets(Minecraft mc, long now) {
        recentDamageTargets.entrySet().removeIf(entry -> {
            RecentDamageTarget recent = entry.getValue();
            Entity entity = mc.level.getEntity(entry.getKey());
            return now - recent.lastDamageNanos > RECENT_DAMAGE_DISPLAY_NANOS
                    || !(entity instanceof LivingEntity)
                    || entity instanceof Player
                    || !recent.entityUuid.equals(entity.getUUID());
        });
    }

    /**
     * Prunes first, then returns the entry with the highest sequence whose entity passes
     * getValidNormalTarget with dying allowed. Entries that fail the range or boss-bar checks are
     * skipped but not removed, so they can win again if they come back in range within their three
     * seconds.
     */
    private static LivingEntity getRecentDamageTarget(Minecraft mc) {
        long now = System.nanoTime();
        pruneRecentDamageTargets(mc, now);

        LivingEntity newestEntity = null;
        long newestSequence = Long.MIN_VALUE;
        for (Map.Entry<Integer, RecentDamageTarget> entry : recentDamageTargets.entrySet()) {
            Entity entity = mc.level.getEntity(entry.getKey());
            LivingEntity living = getValidNormalTarget(mc, entity, true);
            if (living != null && entry.getValue().sequence > newestSequence) {
                newestEntity = living;
                newestSequence = entry.getValue().sequence;
            }
        }
        return newestEntity;
    }

    /**
     * Filter shared by both target sources. It rejects players and non-living entities, dying
     * entities unless allowed, anything farther from the player than the configured range, and any
     * entity already represented by a boss bar.
     */
    private static LivingEntity getValidNormalTarget(Minecraft mc, Entity entity, boolean allowDying) {
        if (!(entity instanceof LivingEntity living) || entity instanceof Player) return null;
        if (!allowDying && living.isDeadOrDying()) return null;
        if (mc.player.distanceTo(living) > DamageIndicatorConfig.getEntityHealthRange()) return null;
        if (entityHasBossBar(living)) return null;
        return living;
    }

    /**
     * Performs a frustum-independent crosshair ray trace and returns the entity under the
     * crosshair, capped by normal visibility and the configured max distance.
     * Returns null if the entity is out of distance, behind a block, or gone.
     */
    private static Entity getConfiguredCrosshairTarget(Minecraft mc) {
        // Tracing from the camera entity makes the ray follow whatever view is active. It falls
        // back to the player when no camera entity is set.
        Entity cameraEntity = mc.getCameraEntity();
        if (cameraEntity == null) cameraEntity = mc.player;
        if (cameraEntity == null || mc.level == null) return null;

        double range = DamageIndicatorConfig.getEntityHealthRange();
        // A partial tick of 1.0 takes the eye position and view direction at the current tick, not
        // interpolated to the frame.
        Vec3 start = cameraEntity.getEyePosition(1.0f);
        Vec3 look = cameraEntity.getViewVector(1.0f);
        Vec3 end = start.add(look.scale(range));

        HitResult blockHit = mc.level.clip(new ClipContext(
            start, end, ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE, cameraEntity));

        // A block hit shortens the entity search to the distance of that hit, so entities behind
        // blocks are not picked. Distances stay squared because getEntityHitResult compares
        // squared distances. With range 20 and a block 5 away, the limit drops from 400 to 25.
        double maxDistanceSq = range * range;
        if (blockHit.getType() != HitResult.Type.MISS) {
            maxDistanceSq = blockHit.getLocation().distanceToSqr(start);
        }

        // The search box is the camera's bounding box swept along the full view ray, plus one
        // block of margin. The predicate excludes players, spectators and non-pickable entities
        // before the ray test.
        AABB searchBox = cameraEntity.getBoundingBox()
            .expandTowards(look.scale(range)).inflate(1.0);
        EntityHitResult entityHit =
            ProjectileUtil.getEntityHitResult(
                cameraEntity, start, end, searchBox,
                entity -> entity instanceof LivingEntity && !(entity instanceof Player)
                    && !entity.isSpectator() && entity.isPickable(),
                maxDistanceSq);
        return entityHit != null ? entityHit.getEntity() : null;
    }

    /**
     * Every measurement is made before anything is drawn, because panel width depends on the name
     * and HP text widths, and panel height depends on name wrapping and on which damage section is
     * shown. Each call also issues a throttled health request for the entity.
     */
    private static void renderEntityHealth(GuiGraphics guiGraphics, Minecraft mc,
                                            LivingEntity entity, float alpha) {
        Font font = mc.font;
        int screenWidth = mc.getWindow().getGuiScaledWidth();

        requestServerHealthIfNeeded(entity);

        String name = formatEntityName(entity);
        float maxHP = ClientDamageTracker.getDisplayMaxHealth(entity);
        float displayHP = ClientDamageTracker.getDisplayHealth(entity);
        // Clamped to the range 0 to 1. A max health of zero or less gives 0 instead of dividing by
        // zero. For example, 30 of 40 HP gives 0.75.
        float healthPercent = maxHP > 0 ? Math.max(0f, Math.min(1f, displayHP / maxHP)) : 0f;
        int armorValue = entity.getArmorValue();

        // Section-sign formatting codes style the heart and the armor glyph. The armor value is
        // appended only when it is positive.
        String hpText = "\u00A7c\u2665 \u00A7r" + formatHP(displayHP) + " / " + formatHP(maxHP);
        if (armorValue > 0) {
            hpText += " \u00A77\u2666" + armorValue;
        }

        int customNameColor = BossBarRenderer.extractCustomNameColor(entity);
        int barColor;
        // 0xFFFFFFFF equals -1 as an int, which the name color code below treats as absent. A
        // colored custom name keeps its hue but dims as health drops: at 75% health the brightness
        // is 0.4 + 0.6 * 0.75 = 0.85, and it never falls below 0.4.
        if (customNameColor != 0xFFFFFFFF) {
            // Custom name with color: brighten by HP but keep RGB
            float brightness = 0.4f + 0.6f * healthPercent;
            barColor = BossBarRenderer.brightenColor(customNameColor | 0xFF000000, brightness);
        } else {
            // Otherwise use the HP-based health color
            barColor = BossBarRenderer.getHealthColor(entity, healthPercent);
        }

        // ── Measure content & compute dynamic panel width ──
        int debugMode = SolsDICommand.getClientDebugMode();
        boolean debugActive = debugMode != SolsDICommand.DEBUG_OFF;
        int portraitSpace = PORTRAIT_OUTER + PORTRAIT_MARGIN;

        int nameTextWidth = font.width(name);
        int hpTextWidthCalc = font.width(hpText);
        // The smallest space kept between the end of the name and the right-aligned HP text on the
        // first row.
        int minGap = 12;
        int neededContentWidth = nameTextWidth + minGap + hpTextWidthCalc;

        int baseWidth = debugActive ? DEBUG_BAR_WIDTH : BAR_WIDTH;
        int contentWidth = Math.max(baseWidth, neededContentWidth);
        // The screen-based cap leaves room for the 6 pixels of padding, the portrait and 10 more
        // pixels. The ratio cap is a second limit, and the result never drops below the base
        // width. On a 480-wide screen: min(441, 264) = 264, then max(130, 264) = 264.
        int maxContentWidthByScreen = screenWidth - 6 - portraitSpace - 10;
        int maxContentWidthByRatio = (int)(screenWidth * MAX_CONTENT_WIDTH_RATIO);
        int maxContentWidth = Math.max(baseWidth, Math.min(maxContentWidthByScreen, maxContentWidthByRatio));
        contentWidth = Math.min(contentWidth, maxContentWidth);

        // The first name line shares its row with the HP text, so it gets only the leftover width,
        // with a floor of 24 pixels. The second line may use the whole content width.
        int availableNameWidth = Math.max(24, contentWidth - hpTextWidthCalc - minGap);
        String[] wrappedName = wrapNameTwoLines(font, name, availableNameWidth, contentWidth);
        String nameLine1 = wrappedName[0];
        String nameLine2 = wrappedName[1];
        boolean hasSecondNameLine = nameLine2 != null && !nameLine2.isEmpty();

        // Second pass: widen the content column, still within the cap, until the wrapped first
        // line plus gap plus HP text fits, and the second line fits too. Then wrap again, because
        // the wider first line can now take more words.
        int line1Width = font.width(nameLine1);
        int line2Width = hasSecondNameLine ? font.width(nameLine2) : 0;
        int neededWrappedWidth = Math.max(line1Width + minGap + hpTextWidthCalc, line2Width);
        contentWidth = Math.min(maxContentWidth, Math.max(contentWidth, neededWrappedWidth));

        availableNameWidth = Math.max(24, contentWidth - hpTextWidthCalc - minGap);
        wrappedName = wrapNameTwoLines(font, name, availableNameWidth, contentWidth);
        nameLine1 = wrappedName[0];
        nameLine2 = wrappedName[1];
        hasSecondNameLine = nameLine2 != null && !nameLine2.isEmpty();

        // At base width this is 3 * 2 + 23 + 130 = 159 pixels.
        int panelWidth = PANEL_PADDING * 2 + portraitSpace + contentWidth;

        // ── Position: right below boss bars, centered or left based on config ──
        int panelX = DamageIndicatorConfig.isEntityHealthLeft()
            ? 4
            : (screenWidth - panelWidth) / 2;
        // Sits 2 pixels below the bottom edge last recorded by BossBarRenderer.
        int panelY = BossBarRenderer.lastBossBarBottomY + 2;

        String playerName = mc.player != null
            ? mc.player.getGameProfile().name()
            : "You";

        int entityId = entity.getId();
        // The damage line shows the player's share of the entity's damage-progress max health. For
        // example, 25 damage against 200 gives "Name: 12.50%". It stays hidden until the player
        // has dealt damage.
        float playerDamage = ClientDamageTracker.getPlayerDamage(entityId);
        float damageProgressMaxHP = ClientDamageTracker.getDamageProgressMaxHealth(entity);
        boolean showDamageProgress = DamageIndicatorConfig.isEntityHealthDamageProgressEnabled()
            && playerDamage > 0 && damageProgressMaxHP > 0;
        float damagePercent = 0f;
        String damageProgressText = null;
        if (showDamageProgress) {
            damagePercent = (playerDamage / damageProgressMaxHP) * 100f;
            damageProgressText = String.format("%s: %.2f%%", playerName, damagePercent);
        }

        // ── Calculate panel height ──
        int nameLineHeight = font.lineHeight;
        // With 9-pixel lines, one name line gives 9 + 2 + 4 = 15, which is under the 20-pixel
        // portrait, so the panel is 3 + 20 + 3 = 26 tall. The damage line adds 4 + 9 = 13. Debug
        // mode instead adds room for a separator and three table rows.
        int nameLinesHeight = nameLineHeight + (hasSecondNameLine ? NAME_LINE_GAP + nameLineHeight : 0);
        int topGap = 2;
        int nameBarHeight = nameLinesHeight + topGap + BAR_HEIGHT;
        int topSectionHeight = Math.max(PORTRAIT_OUTER, nameBarHeight);
        int panelHeight = PANEL_PADDING + topSectionHeight;
        if (debugActive) {
            panelHeight += 4 + 3 * (font.lineHeight + 1);
        } else if (showDamageProgress) {
            panelHeight += 4 + font.lineHeight;
        }
        panelHeight += PANEL_PADDING;

        // ── Draw gold frame panel (with fade alpha) ──
        renderFrameWithAlpha(guiGraphics, panelX, panelY, panelWidth, panelHeight, alpha);
        // Portrait is drawn in nextStratum so the gold border stays behind it
        guiGraphics.nextStratum();

        // ── Portrait ──
        int innerY = panelY + PANEL_PADDING;
        int portraitX = panelX + PANEL_PADDING;
        // The real portrait is drawn only once the panel is more than half opaque. Below that, two
        // nested fills with fade-scaled alpha are drawn in its place, with a border of (20 - 16) /
        // 2 = 2 pixels on each side.
        if (alpha > 0.5f) {
            BossBarRenderer.renderPortrait(guiGraphics, mc, entity, portraitX, innerY,
                PORTRAIT_OUTER, PORTRAIT_INNER);
        } else {
            // While mostly transparent, render a simple colored square placeholder
            int border = (PORTRAIT_OUTER - PORTRAIT_INNER) / 2;
            // The alpha byte is a fixed maximum times the fade alpha, shifted into the top eight
            // bits. At alpha 0.4 the first becomes (int) 29.6 = 29.
            int pBorder = (int)(74f * alpha) << 24 | 0x4A66;
            int pBg = (int)(8f * alpha) << 24 | 0x0814;
            guiGraphics.fill(portraitX, innerY, portraitX + PORTRAIT_OUTER, innerY + PORTRAIT_OUTER, pBorder);
            guiGraphics.fill(portraitX + border, innerY + border,
                portraitX + border + PORTRAIT_INNER, innerY + border + PORTRAIT_INNER, pBg);
        }
        // A second stratum change puts the text and the bar above the portrait.
        guiGraphics.nextStratum();

        int contentX = panelX + PANEL_PADDING + portraitSpace;
        int contentSectionH = nameLinesHeight + topGap + BAR_HEIGHT;
        // Centers the name-and-bar block vertically within the top section. One name line gives
        // (20 - 15) / 2 = 2. Two lines make a 25-pixel block that fills the section, giving an
        // offset of 0.
        int contentOffsetY = (topSectionHeight - contentSectionH) / 2;

        // ── Entity name + HP display on one row ──
        int textAlpha = (int)(255f * alpha);
        // Color priority is a formatting color found in the name, then the custom name color, then
        // white. -1 marks absent at each step, and the alpha byte is replaced by the fade alpha.
        int formattedNameColor = BossBarRenderer.extractFormattingColor(name);
        if (formattedNameColor == -1) formattedNameColor = customNameColor;
        int nameColor = (textAlpha << 24) | ((formattedNameColor != -1 ? formattedNameColor : 0xFFFFFF) & 0x00FFFFFF);

        int nameY = innerY + contentOffsetY;
        guiGraphics.drawString(font, nameLine1, contentX, nameY, nameColor);
        if (hasSecondNameLine) {
            guiGraphics.drawString(font, nameLine2, contentX, nameY + nameLineHeight + NAME_LINE_GAP, nameColor);
        }

        int hpColor = (textAlpha << 24) | 0xFFFFFF;
        int hpWidth = font.width(hpText);
        // Right-aligned on the first name row so that it ends at the content column's right edge.
        guiGraphics.drawString(font, hpText, contentX + contentWidth - hpWidth, nameY, hpColor);

        // ── Health bar below name ──
        int barY = innerY + contentOffsetY + nameLinesHeight + topGap;
        renderGradientBarWithAlpha(guiGraphics, contentX, barY, contentWidth, BAR_HEIGHT,
            healthPercent, barColor, alpha);

        // ── Damage section ──
        if (debugActive) {
            // The debug table starts at the bottom of the top section and also spans the portrait
            // column. The normal damage line starts after a 4-pixel gap and is indented past the
            // portrait.
            int dmgStartY = innerY + topSectionHeight;
            renderDebugDamageSection(guiGraphics, font, dmgStartY, panelX + PANEL_PADDING,
                contentWidth + portraitSpace, playerName, playerDamage, maxHP, debugMode, textAlpha);
        } else if (showDamageProgress && damageProgressText != null) {
            int dmgY = innerY + topSectionHeight + 4;
            int greenColor = (textAlpha << 24) | 0x55FF55;
            guiGraphics.drawString(font, damageProgressText, panelX + PANEL_PADDING + portraitSpace, dmgY, greenColor);
        }
    }

    /** Gold box frame with fade alpha applied. */
    private static void renderFrameWithAlpha(GuiGraphics guiGraphics, int x, int y, int w, int h, float alpha) {
        // Frame edges use the full fade alpha, while the background peaks at 232. At alpha 0.5
        // these become 127 and 116. Only the RGB part of each palette constant is kept.
        int frameAlpha = (int)(255f * alpha);
        int bgAlpha = (int)(232f * alpha);
        int gold = (frameAlpha << 24) | (COLOR_FRAME_GOLD & 0x00FFFFFF);
        int highlight = (frameAlpha << 24) | (COLOR_FRAME_HIGHLIGHT & 0x00FFFFFF);
        int shadow = (frameAlpha << 24) | (COLOR_FRAME_SHADOW & 0x00FFFFFF);
        int panelBg = (bgAlpha << 24) | (COLOR_PANEL_BG & 0x00FFFFFF);
        int panelTop = (bgAlpha << 24) | (COLOR_PANEL_TOP & 0x00FFFFFF);

        // Layers from the outside in: a one-pixel gold edge, a highlight row under the top edge, a
        // shadow row above the bottom edge, a two-row top band, then the main background filling
        // the rest.
        int fw = 1;

        // Outer gold border
        guiGraphics.fill(x, y, x + w, y + fw, gold);                  // top
        guiGraphics.fill(x, y + h - fw, x + w, y + h, gold);         // bottom
        guiGraphics.fill(x, y + fw, x + fw, y + h - fw, gold);       // left
        guiGraphics.fill(x + w - fw, y + fw, x + w, y + h - fw, gold); // right

        // Highlight line (top)
        guiGraphics.fill(x + fw, y + fw, x + w - fw, y + fw + 1, highlight);
        // Shadow line (bottom)
        guiGraphics.fill(x + fw, y + h - fw - 1, x + w - fw, y + h - fw, shadow);

        // Inner background panel
        guiGraphics.fill(x + fw, y + fw + 1, x + w - fw, y + fw + 3, panelTop);
        guiGraphics.fill(x + fw, y + fw + 3, x + w - fw, y + h - fw - 1, panelBg);

    }

    /** Gradient bar with alpha. */
    private static void renderGradientBarWithAlpha(GuiGraphics guiGraphics, int x, int y,
                                                     int width, int height, float percent,
                                                     int barColor, float alpha) {
        int borderAlpha = (int)(42f * alpha);
        int bgAlpha = (int)(10f * alpha);
        int border = (Math.max(1, borderAlpha) << 24) | 0x2A2A44;
        int bg = (Math.max(1, bgAlpha) << 24) | 0x0A0A16;

        // The one-pixel border lies outside the bar rectangle, so the outer size is width + 2 by
        // height + 2, drawn behind the empty track.
        guiGraphics.fill(x - 1, y - 1, x + width + 1, y, border);
        guiGraphics.fill(x - 1, y + height, x + width + 1, y + height + 1, border);
        guiGraphics.fill(x - 1, y, x, y + height, border);
        guiGraphics.fill(x + width, y, x + width + 1, y + height, border);
        guiGraphics.fill(x, y, x + width, y + height, bg);

        // Example: width 130 at 50% gives a 65-pixel fill. With height 4 it is drawn as one
        // lighter top row, one base-color row from y + 1 to y + 2, and two darker rows from half =
        // 2 down. A percent of 0 leaves only the empty track.
        int fillWidth = Math.max(0, (int)(width * percent));
        if (fillWidth > 0) {
            int fillAlpha = (int)(255f * alpha);
            int fullColor = (fillAlpha << 24) | (barColor & 0x00FFFFFF);
            int lighter = BossBarRenderer.brightenColor(fullColor, 1.4f);
            int darker = BossBarRenderer.brightenColor(fullColor, 0.7f);
            int half = height / 2;
            guiGraphics.fill(x, y, x + fillWidth, y + 1, lighter);
            guiGraphics.fill(x, y + 1, x + fillWidth, y + half, fullColor);
            guiGraphics.fill(x, y + half, x + fillWidth, y + height, darker);
        }
    }

    /**
     * Name sources in order: a non-blank reflective display name; the custom name; the translated
     * name unless it is empty or contains a dot, as an untranslated key does; the entity type's
     * registry path made readable; and finally the translated text, or "Unknown" if that is null.
     */
    public static String formatEntityName(LivingEntity entity) {
        String displayName = extractCustomNpcDisplayName(entity);
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName.trim();
        }

        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }

        String translated = entity.getName().getString();
        if (translated != null && !translated.isEmpty() && !translated.contains(".")) {
            return translated;
        }

        Identifier regName =
            BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (regName != null) {
            return formatRegistryPath(regName.getPath());
        }

        return translated != null ? translated : "Unknown";
    }

    /**
     * Splits on underscores and capitalizes each word, skipping empty pieces from doubled or edge
     * underscores, so "cave_spider" becomes "Cave Spider". If no word remains, the raw path is
     * returned.
     */
    private static String formatRegistryPath(String path) {
        String[] words = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) sb.append(word.substring(1));
        }
        return !sb.isEmpty() ? sb.toString() : path;
    }

    /** Tries to read a CustomNPCs-style display name via reflection. */
    private static String extractCustomNpcDisplayName(LivingEntity entity) {
        // Any reflection or invocation failure, including an exception thrown by the invoked
        // getter, yields null, and name lookup moves on to the next source.
        if (entity == null) return null;
        try {
            Object display = getCustomNpcDisplay(entity);
            if (display == null) return null;

            Class<?> displayClass = display.getClass();
            // Tries getName first, then getDisplayName, once per display class. getMethod finds
            // only public methods. A result that is neither a String nor a Component, or is blank
            // after trimming, counts as no name.
            Object cachedNameGetter = displayNameGetterCache.computeIfAbsent(displayClass, dc -> {
                try { return dc.getMethod("getName"); }
                catch (NoSuchMethodException e1) {
                    try { return dc.getMethod("getDisplayName"); }
                    catch (NoSuchMethodException ex) { return NO_DISPLAY_METHOD; }
                }
            });
            if (cachedNameGetter == NO_DISPLAY_METHOD) return null;
            Object result = ((Method) cachedNameGetter).invoke(display);

            if (result instanceof String s) {
                String trimmed = s.trim();
                return trimmed.isEmpty() ? null : trimmed;
            }
            if (result instanceof Component component) {
                String s = component.getString().trim();
                return s.isEmpty() ? null : s;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks first for a public getDisplay method, then for a field named display declared on the
     * class or any superclass below Object, which it makes accessible. The outcome, including
     * "nothing found", is cached per entity class so the search runs once per class. Failures
     * while invoking or reading are thrown to the caller.
     */
    private static Object getCustomNpcDisplay(LivingEntity entity) throws ReflectiveOperationException {
        Class<?> cls = entity.getClass();
        Object cachedDisplay = displayMethodCache.computeIfAbsent(cls, c -> {
            try { return c.getMethod("getDisplay"); }
            catch (NoSuchMethodException e) {
                Class<?> current = c;
                while (current != null && current != Object.class) {
                    try {
                        Field displayField = current.getDeclaredField("display");
                        displayField.setAccessible(true);
                        return displayField;
                    } catch (NoSuchFieldException ignored) {}
                    current = current.getSuperclass();
                }
                return NO_DISPLAY_METHOD;
            }
        });

        if (cachedDisplay == NO_DISPLAY_METHOD) return null;
        if (cachedDisplay instanceof Method m) return m.invoke(entity);
        return ((Field) cachedDisplay).get(entity);
    }

    /**
     * Returns the first line and either the second line or null. Null or blank names become
     * "Unknown", and a name that fits the first width stays on one line. Otherwise whole words are
     * packed greedily onto the first line; if even the first word does not fit, the whole name is
     * trimmed onto one line with "..". The remaining words go to the second line, trimmed to the
     * second width.
     */
    private static String[] wrapNameTwoLines(Font font, String name, int firstLineMaxWidth, int secondLineMaxWidth) {
        if (name == null) return new String[] { "Unknown", null };
        String clean = name.trim();
        if (clean.isEmpty()) return new String[] { "Unknown", null };
        if (font.width(clean) <= firstLineMaxWidth) return new String[] { clean, null };

        // Splitting on runs of whitespace and rejoining with single spaces collapses repeated
        // spaces in the wrapped output.
        String[] parts = clean.split("\\s+");
        StringBuilder line1Builder = new StringBuilder();
        int idx = 0;
        for (; idx < parts.length; idx++) {
            String candidate = line1Builder.isEmpty() ? parts[idx] : line1Builder + " " + parts[idx];
            if (font.width(candidate) > firstLineMaxWidth) break;
            if (!line1Builder.isEmpty()) line1Builder.append(' ');
            line1Builder.append(parts[idx]);
        }

        if (line1Builder.isEmpty()) {
            return new String[] { trimToWidth(font, clean, firstLineMaxWidth), null };
        }

        StringBuilder restBuilder = new StringBuilder();
        for (; idx < parts.length; idx++) {
            if (!restBuilder.isEmpty()) restBuilder.append(' ');
            restBuilder.append(parts[idx]);
        }

        String line1 = line1Builder.toString();
        String line2 = restBuilder.isEmpty() ? null
            : trimToWidth(font, restBuilder.toString(), secondLineMaxWidth);
        return new String[] { line1, line2 };
    }

    /**
     * Drops one trailing character at a time until the text plus ".." fits. If it gets down to a
     * single character, that character is returned alone without the suffix.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "";
        if (font.width(text) <= maxWidth) return text;
        String suffix = "..";
        String result = text;
        while (result.length() > 1 && font.width(result + suffix) > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result.length() <= 1 ? result : result + suffix;
    }

    @Deprecated
    private static int getBarColor(LivingEntity entity, float healthPercent) {
        return BossBarRenderer.getHealthColor(entity, healthPercent) & 0x00FFFFFF;
    }

    /** Renders the damage display section in DEBUG mode (fake data). */
    private static void renderDebugDamageSection(GuiGraphics guiGraphics, Font font, int startY, int leftX, int width,
                                                   String myName, float playerDamage, float maxHP,
                                                   int debugMode, int textAlpha) {
        // Draws a separator and a five-entry ranking in two columns with fixed placeholder names
        // and percentages. Only the player's own name and share come from the arguments.
        int nameColor = (textAlpha << 24) | (COLOR_TEXT_NAME & 0x00FFFFFF);
        int greenColor = (textAlpha << 24) | (COLOR_TEXT_GREEN & 0x00FFFFFF);
        int dimColor = (textAlpha << 24) | 0x777788;

        // Separator line
        int sepA = (textAlpha << 24) | (COLOR_SEPARATOR & 0x00FFFFFF);
        int y = startY;
        guiGraphics.fill(leftX, y, leftX + width, y + 1, sepA);
        y += 3;

        // When the player has dealt nothing, myDmg becomes 30% of max HP in DEBUG_IN_TOP5 mode and
        // 2% otherwise, so with maxHP 200 it is 60 or 4.
        float myDmg = playerDamage > 0 ? playerDamage : (debugMode == SolsDICommand.DEBUG_IN_TOP5 ? maxHP * 0.30f : maxHP * 0.02f);

        // Two-column layout for ranks 1-5
        int columnGap = 8;
        // Example: content 130 plus portrait 23 gives width 153, and colWidth is (153 - 8) / 2 =
        // 72. The right column therefore starts 84 pixels right of leftX (72 + 8 + 4).
        int colWidth = (width - columnGap) / 2;
        int indent = 4;
        int leftColX = leftX + indent;
        int rightColX = leftX + colWidth + columnGap + indent;

        if (debugMode == SolsDICommand.DEBUG_IN_TOP5) {
            // DEBUG 1: player is rank 1, leading
            float myPct = maxHP > 0 ? (myDmg / maxHP) * 100f : 0;
            drawDmgEntry2Col(guiGraphics, font, leftColX, y, "#1", myName, myPct, dimColor, greenColor);
            drawDmgEntry2Col(guiGraphics, font, rightColX, y, "#4", "Player_4", 10f, dimColor, nameColor);
            y += font.lineHeight + 1;
            drawDmgEntry2Col(guiGraphics, font, leftColX, y, "#2", "Player_2", 20f, dimColor, nameColor);
            drawDmgEntry2Col(guiGraphics, font, rightColX, y, "#5", "Player_5", 5f, dimColor, nameColor);
            y += font.lineHeight + 1;
            drawDmgEntry2Col(guiGraphics, font, leftColX, y, "#3", "Player_3", 15f, dimColor, nameColor);
        } else {
            // Other modes: player is outside the top five
            drawDmgEntry2Col(guiGraphics, font, leftColX, y, "#1", "Player_1", 25f, dimColor, nameColor);
            drawDmgEntry2Col(guiGraphics, font, rightColX, y, "#4", "Player_4", 10f, dimColor, nameColor);
            y += font.lineHeight + 1;
            drawDmgEntry2Col(guiGraphics, font, leftColX, y, "#2", "Player_2", 20f, dimColor, nameColor);
            drawDmgEntry2Col(guiGraphics, font, rightColX, y, "#5", "Player_5", 8f, dimColor, nameColor);
            y += font.lineHeight + 1;
            drawDmgEntry2Col(guiGraphics, font, leftColX, y, "#3", "Player_3", 15f, dimColor, nameColor);
            // Player's own entry in the right column beside rank 3
            float myPct = maxHP > 0 ? (myDmg / maxHP) * 100f : 2.0f;
            String selfRank = "+ #8";
            String selfLine = String.format(" %s: %.2f%%", myName, myPct);
            guiGraphics.drawString(font, selfRank, rightColX, y, dimColor);
            guiGraphics.drawString(font, selfLine, rightColX + font.width(selfRank), y, greenColor);
        }
    }

    /**
     * Draws the rank label in the dim color, then " name: pct%" directly after it in the entry
     * color. For example, "#2" is followed by " Player_2: 20.00%".
     */
    private static void drawDmgEntry2Col(GuiGraphics guiGraphics, Font font, int x, int y,
                                          String rankStr, String name, float pct,
                                          int dimColor, int textColor) {
        String line = String.format(" %s: %.2f%%", name, pct);
        guiGraphics.drawString(font, rankStr, x, y, dimColor);
        guiGraphics.drawString(font, line, x + font.width(rankStr), y, textColor);
    }

    /**
     * Allows at most one request per entity id every 200 ms. The next allowed time is stored
     * before sending, so a send that throws is swallowed and simply tried again after the
     * interval.
     */
    private static void requestServerHealthIfNeeded(LivingEntity entity) {
        if (entity == null) return;
        int entityId = entity.getId();
        long now = System.currentTimeMillis();
        long nextAllowed = nextHealthRequestAt.getOrDefault(entityId, 0L);
        if (now < nextAllowed) return;

        nextHealthRequestAt.put(entityId, now + HEALTH_REQUEST_INTERVAL_MS);
        try {
            DamageIndicatorNetwork.sendToServer(new EntityHealthRequestPacket(entityId));
        } catch (Exception ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderOverlayRestore(RenderGuiEvent.Post event) {
        // Writes a saved entity back to crosshairPickEntity and clears the field, so each saved
        // value is restored at most once.
        if (savedCrosshairTarget != null) {
            Minecraft.getInstance().crosshairPickEntity = savedCrosshairTarget;
            savedCrosshairTarget = null;
        }
    }

    private static boolean entityHasBossBar(LivingEntity entity) {
        // An entity counts as having a boss bar if its id is tracked as a boss, or if any active
        // boss event's name text equals the entity's name. Any entity that shares a boss bar's
        // name is therefore also excluded from this panel.
        if (BossDamageClientData.isTrackedBoss(entity.getId())) return true;

        Map<UUID, LerpingBossEvent> events = BossBarRenderer.getBossEvents();
        if (events == null || events.isEmpty()) return false;
        String entityName = entity.getName().getString();
        for (LerpingBossEvent info : events.values()) {
            if (info.getName().getString().equals(entityName)) return true;
        }
        return false;
    }

    private static String formatHP(float hp) { return BossBarRenderer.formatHP(hp); }
}
