/*
 * Plays a timed, client-side overlay summarising a boss kill. startAnimation normalises the
 * ranking data into static fields, resets the one-shot sound flags and seeds the sparkle
 * particles. The render-event handler then redraws every frame purely from the time elapsed since
 * that start: it computes one global fade factor, fires any sound cues that are due, and calls the
 * phase renderers back to front. Each renderer returns early until its phase begins. A chain of
 * layout helpers measured from the screen centre is shared by the band, text and highlight code so
 * their rows line up. All state is static, so only one animation exists at a time and a new start
 * replaces it.
 */
package com.valnevan.client;

import com.valnevan.network.BossDeathSummaryPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Renders the animated boss death summary overlay on a 10 second timeline.
 * The animation sequences through phases:
 *
 * <pre>
 *  Time (ms)   Phase             What happens
 *  ─────────   ─────             ────────────
 *  0           Vignette fade-in  Dark bands fade in at the top and bottom edges
 *  500         Kill text         "EntityName has been slain!" is typed out
 *  2000        Top 1 reveal      #1 player name + damage, sparkles start
 *  4000        Ranks 2–5 stagger Each rank slides in one after another
 *  6500        Viewer rank       Viewer's entry is highlighted (or personal section if out of top 5)
 *  8500        Fade out          Everything fades out
 *  10000       Done              Animation deactivated
 * </pre>
 */
public class DeathAnimationRenderer {

    // ── Animation state ────────────────────────────────────────────────────────
    private static boolean active = false;
    /**
     * Wall-clock start taken from System.currentTimeMillis; every renderer derives its local phase
     * time by subtracting a phase constant from now minus this value.
     */
    private static long startTimeMs = 0;
    private static String entityName = "";
    private static float maxHP = 0;
    private static float totalDamage = 0;
    /**
     * Holds at most five entries sorted by rank. It is replaced wholesale by startAnimation, and
     * index 0 is always treated as the top contributor.
     */
    private static List<BossDeathSummaryPacket.RankedPlayer> rankings = new ArrayList<>();
    /**
     * Zero or negative means the viewer has no rank, which suppresses the viewer phase and its
     * sound. Values above 5 switch to the separate personal section below the list.
     */
    private static int viewerRank = 0;
    private static float viewerDamage = 0;
    /**
     * Together with the fingerprint below, lets startAnimation ignore an identical start that
     * arrives within 750 ms while the animation is still running.
     */
    private static long lastAnimationStartMs = 0;
    private static int lastAnimationFingerprint = 0;

    // ── Timeline constants (ms) ────────────────────────────────────────────────
    private static final long PHASE_VIGNETTE    = 0;
    /**
     * Each constant is an offset from startTimeMs. Some also serve as durations: the vignette
     * grows over PHASE_KILL_TEXT milliseconds.
     */
    private static final long PHASE_KILL_TEXT    = 500;
    private static final long PHASE_TOP1         = 2000;
    private static final long PHASE_TOP2_5       = 4000;
    private static final long PHASE_VIEWER       = 6500;
    /**
     * The global fade spans the 1500 ms from here to PHASE_END, but onRenderOverlay hard-codes
     * that 1500, so moving either constant changes where the fade curve ends.
     */
    private static final long PHASE_FADE_OUT      = 8500;
    /**
     * onRenderOverlay clears active once elapsed reaches this value; that is the only place the
     * animation ends.
     */
    private static final long PHASE_END          = 10000;

    // ── Particle system ────────────────────────────────────────────────────────
    private static final int PARTICLE_COUNT = 16;
    /**
     * Per-animation random offsets in 0..9999. X shifts each particle's time base and vertical
     * phase, and Y shifts its horizontal phase, so the particles stay spread apart rather than
     * moving in step.
     */
    private static final long[] particleSeedX = new long[PARTICLE_COUNT];
    private static final long[] particleSeedY = new long[PARTICLE_COUNT];

    // ── Sound tracking ─────────────────────────────────────────────────────────
    private static boolean soundVignettePlayed = false;
    private static boolean soundKillTextPlayed = false;
    private static boolean soundTop1Played = false;
    /**
     * Index i tracks the row drawn for rankings.get(i + 1), matching the 300 ms stagger used in
     * renderTopRanks.
     */
    private static final boolean[] soundTopEntryPlayed = new boolean[4]; // ranks 2–5
    private static boolean soundViewerPlayed = false;
    private static boolean soundFadeOutPlayed = false;

    // ── Colors ─────────────────────────────────────────────────────────────────
    private static final int COLOR_GOLD        = 0xFFE8C84A;
    /**
     * Opaque ARGB colours. The phase renderers mostly rebuild the same RGB values with a per-frame
     * alpha byte, while renderSparkles masks the alpha off these and ORs in its own.
     */
    private static final int COLOR_GOLD_DARK   = 0xFFB8860B;
    private static final int COLOR_GOLD_DIM    = 0xFF8B6914;
    private static final int COLOR_SILVER      = 0xFFCCCCDD;
    private static final int COLOR_BRONZE      = 0xFFCD7F32;
    private static final int COLOR_RED_TITLE   = 0xFFFF4444;
    private static final int COLOR_GREEN_SELF  = 0xFF55FF55;
    private static final int COLOR_DIM         = 0xFF999999;
    private static final int COLOR_WHITE       = 0xFFFFFFFF;
    private static final int COLOR_SEPARATOR   = 0xFF3A3A55;
    private static final int COLOR_DMG_GRAY    = 0xFFAABBCC;

    // ═══════════════════════════════════════════════════════════════════════════
    //  API
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Starts the death animation with the given data.
     */
    public static void startAnimation(String name, float hp, float totDmg,
                                       List<BossDeathSummaryPacket.RankedPlayer> ranks,
                                       int vRank, float vDmg) {
        // Read once, so the duplicate-window check and the new startTimeMs use the same instant.
        long now = System.currentTimeMillis();

        // Copies the caller's list so the sorting and truncation below never touch it. A null list
        // becomes empty, which the renderers treat as having no contributors.
        List<BossDeathSummaryPacket.RankedPlayer> normalizedRanks = ranks != null
                ? new ArrayList<>(ranks)
                : new ArrayList<>();
        // Orders by rank ascending, then damage descending, then name ignoring case, so ties
        // always resolve the same way and the fingerprint stays stable. For example, two rank-2
        // entries with 900 and 1200 damage come out with 1200 first.
        normalizedRanks.sort((a, b) -> {
            int rankCmp = Integer.compare(a.rank, b.rank);
            if (rankCmp != 0) return rankCmp;
            int dmgCmp = Float.compare(b.damage, a.damage);
            if (dmgCmp != 0) return dmgCmp;
            return a.name.compareToIgnoreCase(b.name);
        });
        // Only the first five survive; the layout helpers and renderers index at most rows 0 to 4.
        if (normalizedRanks.size() > 5) {
            normalizedRanks = new ArrayList<>(normalizedRanks.subList(0, 5));
        }

        // Folds each entry into a 31-based hash in list order. Damage is rounded to hundredths
        // (12.345 becomes 1235) so tiny float differences do not change the result.
        int rankingHash = 1;
        for (BossDeathSummaryPacket.RankedPlayer rp : normalizedRanks) {
            rankingHash = 31 * rankingHash + Objects.hash(rp.name, rp.rank, Math.round(rp.damage * 100f));
        }
        // Combines every input that affects what is drawn; hp, totDmg and vDmg are rounded to
        // hundredths the same way.
        int fingerprint = Objects.hash(name, Math.round(hp * 100f), Math.round(totDmg * 100f),
                vRank, Math.round(vDmg * 100f), rankingHash);

        // An identical start within 750 ms of the last one, while still running, leaves the
        // timeline untouched. Different data, an already ended animation or a later repeat all
        // restart from zero.
        if (active && fingerprint == lastAnimationFingerprint && now - lastAnimationStartMs < 750L) {
            return;
        }

        entityName = name;
        // Negative inputs clamp to zero; a maxHP of zero later makes every percentage read 0.0%
        // instead of dividing by zero.
        maxHP = Math.max(0f, hp);
        totalDamage = Math.max(0f, totDmg);
        rankings = normalizedRanks;
        viewerRank = vRank;
        // Damage is dropped when there is no rank, so the stored value is zero whenever the viewer
        // section is hidden.
        viewerDamage = viewerRank > 0 ? Math.max(0f, vDmg) : 0f;
        startTimeMs = now;
        active = true;
        lastAnimationStartMs = now;
        lastAnimationFingerprint = fingerprint;

        // Reset sound tracking for this animation
        soundVignettePlayed = false;
        // Clearing every flag lets each cue fire again on the new timeline; without this, a
        // restarted animation would stay silent for cues the previous run already played.
        soundKillTextPlayed = false;
        soundTop1Played = false;
        for (int i = 0; i < soundTopEntryPlayed.length; i++) soundTopEntryPlayed[i] = false;
        soundViewerPlayed = false;
        soundFadeOutPlayed = false;

        // Seed particles
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Math.random gives [0, 1), so the seeds range over 0 to 9999.
            particleSeedX[i] = (long) (Math.random() * 10000);
            particleSeedY[i] = (long) (Math.random() * 10000);
        }
    }

    /** Debug helper — shows a test animation. @param inTop5 true to show player in top 5 */
    public static void startDebugAnimation(String playerName, boolean inTop5) {
        // Builds five fake rows. With inTop5 the viewer is rank 1 with 30000 of 100000 HP (30.0%).
        // Otherwise the viewer is rank 8 with 2000 (2.0%), which exercises the personal section
        // drawn below the list.
        List<BossDeathSummaryPacket.RankedPlayer> fakeRanks = new ArrayList<>();
        if (inTop5) {
            // Player is #1 — "in top 5" showcase
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer(playerName, 30000f, 1));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_2", 20000f, 2));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_3", 15000f, 3));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_4", 10000f, 4));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_5", 5000f, 5));
            startAnimation("Ancient Dragon Lord", 100000f, 80000f, fakeRanks, 1, 30000f);
        } else {
            // Player is #8 — "not in top 5" showcase
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_1", 25000f, 1));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_2", 20000f, 2));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_3", 15000f, 3));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_4", 10000f, 4));
            fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_5", 8000f, 5));
            startAnimation("Ancient Dragon Lord", 100000f, 70000f, fakeRanks, 8, 2000f);
        }
    }

    /** Returns true if the death animation is currently playing. */
    public static boolean isActive() {
        // Stays true until a render frame sees 10 s elapsed, so it can still read true past the
        // end if no frame is drawn.
        return active;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  RENDERING
    // ═══════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiEvent.Post event) {
        // Runs each time the GUI finishes drawing. All phase logic is driven by elapsed, so the
        // only per-frame state kept between calls is the one-shot sound flags.
        if (!active) return;

        long elapsed = System.currentTimeMillis() - startTimeMs;
        // Ending here means the last frame drawn falls just before 10000 ms, where globalAlpha is
        // already close to zero.
        if (elapsed >= PHASE_END) {
            active = false;
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Without a player nothing is drawn and no sounds play, but the clock keeps running, so
        // the overlay resumes mid-timeline or ends unseen.
        if (mc.player == null) return;

        GuiGraphics guiGraphics = event.getGuiGraphics();
        Font font = mc.font;
        // Dimensions are in GUI-scaled units, the same units every fill and drawString below uses.
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        // ── Global fade-out ────────────────────────────────────────────────────
        float globalAlpha = 1.0f;
        // For example, at 9250 ms fadeProgress is 0.5 and easeInQuad gives 0.25, so globalAlpha is
        // 0.75; the quadratic keeps the early part of the fade slow. Elapsed is below 10000 here,
        // so progress stays below 1.
        if (elapsed >= PHASE_FADE_OUT) {
            long fadeElapsed = elapsed - PHASE_FADE_OUT;
            float fadeProgress = fadeElapsed / 1500f;
            globalAlpha = 1.0f - easeInQuad(fadeProgress);
        }

        // ── Play sounds for current phase ──────────────────────────────────────
        playSounds(mc, elapsed);

        // ── Phase rendering ────────────────────────────────────────────────────
        renderVignette(guiGraphics, sw, sh, elapsed, globalAlpha);
        // Drawn after the vignette and before any text, so the band sits behind the rows; sparkles
        // come last and draw over everything.
        renderContentBand(guiGraphics, font, sw, sh, elapsed, globalAlpha);
        renderKillText(guiGraphics, font, sw, sh, elapsed, globalAlpha);
        renderTopContributor(guiGraphics, font, sw, sh, elapsed, globalAlpha);
        renderTopRanks(guiGraphics, font, sw, sh, elapsed, globalAlpha);
        renderViewerRank(guiGraphics, font, sw, sh, elapsed, globalAlpha);
        renderSparkles(guiGraphics, sw, sh, elapsed, globalAlpha);
    }

    // ── Layout helpers ─────────────────────────────────────────────────────────
    /** Base layout Y for the big "entity slain" line (center). */
    private static int killTextY(int sh) {
        // Each layout helper adds to the previous one. With screen height 240 and line height 9:
        // kill text at 82, separator at 98, header at 105, #1 row at 122, and the rank-2 row at
        // 141.
        return sh / 2 - 38;
    }

    private static int separatorY(int sh, int lh) {
        return killTextY(sh) + lh + 7;
    }

    private static int headerY(int sh, int lh) {
        return separatorY(sh, lh) + 7;
    }

    private static int top1Y(int sh, int lh) {
        return headerY(sh, lh) + lh + 8;
    }

    private static int top2_5StartY(int sh, int lh) {
        return top1Y(sh, lh) + lh + 10;
    }

    private static int viewerSectionY(int sh, int lh) {
        int rowH = lh + 4;
        // Counts the rows after #1 (0 to 4) in the stored rankings. With five entries, 13-px rows
        // and a start of 141, this gives 141 + 52 + 12 = 205.
        int numExtra = Math.max(0, Math.min(rankings.size(), 5) - 1);
        return top2_5StartY(sh, lh) + numExtra * rowH + 12;
    }

    // ── PHASE: Vignette (0ms+) ─────────────────────────────────────────────────
    private static void renderVignette(GuiGraphics guiGraphics, int sw, int sh, long elapsed, float alpha) {
        if (elapsed < PHASE_VIGNETTE) return;

        long phaseTime = elapsed - PHASE_VIGNETTE;
        // Grows over the first 500 ms; easeOutCubic puts most of the growth early.
        float progress = easeOutCubic(Math.min(1.0f, phaseTime / (float) PHASE_KILL_TEXT));

        // Dark vignette bands on top and bottom edges
        int vignetteAlpha = (int) (136 * progress * alpha);
        // Peak darkness is 136 of 255, scaled by the global fade. The early return also covers the
        // first frame, where progress is 0.
        if (vignetteAlpha <= 0) return;

        // Alpha only with RGB zero, giving translucent black.
        int vignetteColor = (vignetteAlpha << 24);
        // At full size each band is 12% of the screen height; at height 240 it ends 28 px tall.
        int bandH = (int) (sh * 0.12f * progress);

        // Top
        guiGraphics.fill(0, 0, sw, bandH, vignetteColor);
        // Bottom
        guiGraphics.fill(0, sh - bandH, sw, sh, vignetteColor);
    }

    // ── Backdrop behind main text ──────────────────────────────────────────────
    private static void renderContentBand(GuiGraphics guiGraphics, Font font, int sw, int sh, long elapsed, float alpha) {
        if (elapsed < PHASE_KILL_TEXT) return;

        // Fades in over the 500 ms after the kill text starts, to the same 136 peak as the
        // vignette.
        float fadeIn = easeOutCubic(Math.min(1.0f, (elapsed - PHASE_KILL_TEXT) / 500f));
        int bgA = (int) (136 * fadeIn * alpha);
        if (bgA <= 0) return;

        int lh = font.lineHeight;
        int bandTop = killTextY(sh) - 10;
        int bandBottom;
        // The band bottom follows whichever rows are currently visible, so it grows downward in
        // steps as phases begin. For example, at height 240 with five ranks, from 4000 ms it ends
        // at 141 + 4 × 13 + 6 = 199.
        if (elapsed >= PHASE_VIEWER && viewerRank > 5 && viewerRank > 0) {
            bandBottom = viewerSectionY(sh, lh) + lh * 2 + 14;
        } else if (elapsed >= PHASE_TOP2_5 && rankings.size() > 1) {
            int numExtra = Math.min(rankings.size(), 5) - 1;
            bandBottom = top2_5StartY(sh, lh) + numExtra * (lh + 4) + 6;
        } else if (elapsed >= PHASE_TOP1 && !rankings.isEmpty()) {
            bandBottom = top1Y(sh, lh) + lh + 8;
        } else {
            bandBottom = killTextY(sh) + lh + 8;
        }

        // Near-black tint with the faded alpha in the top byte.
        int bgColor = (bgA << 24) | 0x080812;
        guiGraphics.fill(0, bandTop, sw, bandBottom, bgColor);

        // Subtle horizontal gold accent lines at band edges
        int lineA = (int) (68 * fadeIn * alpha);
        // Accent lines use half the band's alpha (68 against 136) and extend 35% of the screen
        // width on each side of centre.
        int lineC = (lineA << 24) | 0xB8860B;
        int lineExtent = (int) (sw * 0.35f);
        guiGraphics.fill(sw / 2 - lineExtent, bandTop, sw / 2 + lineExtent, bandTop + 1, lineC);
        guiGraphics.fill(sw / 2 - lineExtent, bandBottom - 1, sw / 2 + lineExtent, bandBottom, lineC);

        // Corner accents (L-shaped flourishes at the four corners)
        int cornerLen = 6;
        // Each corner piece is a 1-px-wide, 6-px-tall stub at an end of an accent line, reaching
        // into the band from its edge.
        guiGraphics.fill(sw / 2 - lineExtent, bandTop, sw / 2 - lineExtent + 1, bandTop + cornerLen, lineC);
        guiGraphics.fill(sw / 2 + lineExtent - 1, bandTop, sw / 2 + lineExtent, bandTop + cornerLen, lineC);
        guiGraphics.fill(sw / 2 - lineExtent, bandBottom - cornerLen, sw / 2 - lineExtent + 1, bandBottom, lineC);
        guiGraphics.fill(sw / 2 + lineExtent - 1, bandBottom - cornerLen, sw / 2 + lineExtent, bandBottom, lineC);
    }

    // ── PHASE: Kill Text (500ms+) ──────────────────────────────────────────────
    private static void renderKillText(GuiGraphics guiGraphics, Font font, int sw, int sh, long elapsed, float alpha) {
        if (elapsed < PHASE_KILL_TEXT) return;

        long phaseTime = elapsed - PHASE_KILL_TEXT;
        float phaseDur = 1500f; // phase length; typing takes 70% of it

        // Typewriter effect: reveal characters
        String fullText = entityName + " has been slain!";
        int totalChars = fullText.length();
        // Typing takes 1050 ms; the remaining 450 ms of the phase just holds the full text.
        float typeDur = phaseDur * 0.7f;

        int revealedChars;
        if (phaseTime >= (long) typeDur) {
            revealedChars = totalChars;
        } else {
            // Example: "Ancient Dragon Lord has been slain!" has 35 characters; 525 ms in, 35 ×
            // 0.5 truncates to 17 revealed.
            revealedChars = (int) (totalChars * (phaseTime / typeDur));
        }
        // At the very start of the phase no characters are revealed, so nothing is drawn.
        if (revealedChars <= 0) return;

        String visibleText = fullText.substring(0, Math.min(revealedChars, totalChars));

        // Fade in over 300ms
        float textAlpha = Math.min(1.0f, phaseTime / 300f) * alpha;
        // Opacity reaches full 300 ms in, well before typing finishes.
        int a = (int) (255 * textAlpha);
        if (a <= 0) return;

        int centerY = killTextY(sh);

        // Draw with red entity name and gold rest
        int nameLen = entityName.length();
        int fullW = font.width(fullText);
        // Centred on the full sentence width rather than the revealed part, so the text types
        // rightward from a fixed left edge instead of re-centring every frame.
        int startX = (sw - fullW) / 2;

        // Once the name is fully typed it is drawn whole, and the suffix is placed after the
        // name's measured width so the two colours join without a gap.
        if (revealedChars <= nameLen) {
            // Still typing the name portion
            int nameColor = (a << 24) | 0xFF4444;
            guiGraphics.drawString(font, visibleText, startX, centerY, nameColor);
        } else {
            // Draw name in red, rest in gold
            int nameColor = (a << 24) | 0xFF4444;
            int suffixColor = (a << 24) | 0xE8C84A;

            guiGraphics.drawString(font, entityName, startX, centerY, nameColor);
            String suffix = visibleText.substring(nameLen);
            guiGraphics.drawString(font, suffix, startX + font.width(entityName), centerY, suffixColor);
        }

        // Draw a small accent line under the text as it grows
        if (revealedChars > 3) {
            // Waits for the fourth character. Its width follows the eased revealed fraction and
            // reaches the full text width when typing ends.
            float lineProgress = easeOutCubic(Math.min(1.0f, revealedChars / (float) totalChars));
            int lineW = (int) (fullW * lineProgress);
            int lineY = centerY + font.lineHeight + 2;
            int lineAlpha = (int) (119 * textAlpha);
            int lineColor = (lineAlpha << 24) | 0x8B6914;
            guiGraphics.fill((sw - lineW) / 2, lineY, (sw + lineW) / 2, lineY + 1, lineColor);
        }
    }

    // ── PHASE: #1 Top Contributor (2000ms+) ───────────────────────────────────
    private static void renderTopContributor(GuiGraphics guiGraphics, Font font, int sw, int sh, long elapsed, float alpha) {
        if (elapsed < PHASE_TOP1) return;

        long phaseTime = elapsed - PHASE_TOP1;
        // With no rankings there is no #1 to show; the later phases handle their own empty cases.
        if (rankings.isEmpty()) return;

        // Fade in over 400ms
        float fadeIn = easeOutCubic(Math.min(1.0f, phaseTime / 400f)) * alpha;
        int a = (int) (255 * fadeIn);
        if (a <= 0) return;

        int lh = font.lineHeight;

        // Decorative separator above
        int sepY = separatorY(sh, lh);
        int sepA = (int) (68 * fadeIn);
        int sepC = (sepA << 24) | 0x3A3A55;
        // The separator widens to 120 px over 500 ms, a little slower than the 400 ms fade.
        int sepW = (int) (120 * easeOutCubic(Math.min(1.0f, phaseTime / 500f)));
        guiGraphics.fill((sw - sepW) / 2, sepY, (sw + sepW) / 2, sepY + 1, sepC);

        // "HIGHEST DAMAGE CONTRIBUTOR" header
        String header = "HIGHEST DAMAGE CONTRIBUTOR";
        int headerW = font.width(header);
        int hY = headerY(sh, lh);

        // Header drops in from above with a slight overshoot
        float slideProgress = easeOutBack(Math.min(1.0f, phaseTime / 600f));
        // easeOutBack runs past 1 before settling. The header starts 10 px above its slot and
        // overshoots by at most about a pixel below it before resting.
        int hSlide = (int) ((1f - slideProgress) * -10);
        int headerDrawY = hY + hSlide;
        int headerColor = (a << 24) | 0xE8C84A;

        guiGraphics.drawString(font, header, (sw - headerW) / 2, headerDrawY, headerColor);

        // Flanking decorative lines
        int flankA = (int) (102 * fadeIn);
        int flankC = (flankA << 24) | 0xB8860B;
        int flankY = headerDrawY + lh / 2;
        int flankMargin = 12;
        // Grows linearly to 30 px over 500 ms on each side, held 12 px clear of the header text.
        int flankLen = (int) (30 * Math.min(1.0f, phaseTime / 500f));
        guiGraphics.fill((sw - headerW) / 2 - flankMargin - flankLen, flankY,
                (sw - headerW) / 2 - flankMargin, flankY + 1, flankC);
        guiGraphics.fill((sw + headerW) / 2 + flankMargin, flankY,
                (sw + headerW) / 2 + flankMargin + flankLen, flankY + 1, flankC);

        // #1 player details (slide in below)
        if (phaseTime >= 500) {
            var top1 = rankings.get(0);
            float top1Fade = easeOutCubic(Math.min(1.0f, (phaseTime - 500) / 400f)) * alpha;
            int top1Alpha = (int) (255 * top1Fade);
            if (top1Alpha <= 0) return;

            // The share is taken of max HP, not total damage; 30000 of 100000 reads 30.0%, and a
            // maxHP of 0 gives 0.
            float pct = maxHP > 0 ? (top1.damage / maxHP * 100f) : 0;
            String dmgStr = BossBarRenderer.formatHP(top1.damage);
            String top1Text = "\u2605 " + top1.name + "  \u2014  " + dmgStr + " dmg"
                    + " (" + String.format("%.1f%%", pct) + ")";
            int top1W = font.width(top1Text);
            // Reuses the header's slide offset so the row moves together with the header.
            int t1Y = top1Y(sh, lh) + hSlide;

            float scaleAnim = easeOutBack(Math.min(1.0f, (phaseTime - 500) / 500f));
            // The row starts 4 px right of centre and eases back with a slight overshoot.
            int xOffset = (int) ((1f - scaleAnim) * 4);

            boolean isViewer = viewerRank == 1;
            int top1Color = isViewer ? (top1Alpha << 24) | 0x55FF55 : (top1Alpha << 24) | 0xE8C84A;

            guiGraphics.drawString(font, top1Text, (sw - top1W) / 2 + xOffset, t1Y, top1Color);

            // Gold glow line below
            int glowA = (int) (68 * top1Fade);
            int glowC = (glowA << 24) | 0x8B6914;
            // The glow line widens to the text width over 600 ms.
            int glowW = (int) (top1W * Math.min(1.0f, (phaseTime - 500) / 600f));
            int glowY = t1Y + lh + 2;
            guiGraphics.fill((sw - glowW) / 2, glowY, (sw + glowW) / 2, glowY + 1, glowC);
        }
    }

    // ── PHASE: Ranks #2–5 Stagger (4000ms+) ───────────────────────────────────
    private static void renderTopRanks(GuiGraphics guiGraphics, Font font, int sw, int sh, long elapsed, float alpha) {
        if (elapsed < PHASE_TOP2_5) return;

        long phaseTime = elapsed - PHASE_TOP2_5;
        int lh = font.lineHeight;
        int startY = top2_5StartY(sh, lh);
        int rowH = lh + 4;

        // Row i appears (i − 1) × 300 ms after 4000 ms, so rank 2 appears at 4000 and rank 5 at
        // 4900.
        long staggerDelay = 300; // 300ms between each entry

        // Starts at index 1 because index 0 is drawn by renderTopContributor; at most four rows
        // are drawn here.
        for (int i = 1; i < Math.min(rankings.size(), 5); i++) {
            long entryDelay = (i - 1L) * staggerDelay;
            if (phaseTime < entryDelay) continue;

            long entryTime = phaseTime - entryDelay;
            float fadeIn = easeOutCubic(Math.min(1.0f, entryTime / 350f)) * alpha;
            int a = (int) (255 * fadeIn);
            if (a <= 0) continue;

            var rp = rankings.get(i);
            float pct = maxHP > 0 ? (rp.damage / maxHP * 100f) : 0;
            String dmgStr = BossBarRenderer.formatHP(rp.damage);

            // Colour comes from the entry's stored rank, not its list position: 2 is silver, 3 is
            // bronze, and any other rank is grey.
            int rankColor = switch (rp.rank) {
                case 2 -> (a << 24) | 0xCCCCDD;
                case 3 -> (a << 24) | 0xCD7F32;
                default -> (a << 24) | 0x999999;
            };

            // Matches the viewer by rank number, not by name.
            boolean isViewer = rp.rank == viewerRank;
            int nameColor = isViewer ? (a << 24) | 0x55FF55 : (a << 24) | 0xFFFFFF;
            int dmgColor = (a << 24) | 0xAABBCC;

            String rankStr = "#" + rp.rank;
            String nameStr = "  " + rp.name + "  \u2014  ";
            String dmgDetail = dmgStr + " dmg (" + String.format("%.1f%%", pct) + ")";

            // Measured as three parts so each can be drawn in its own colour side by side while
            // the whole row stays centred.
            int totalW = font.width(rankStr) + font.width(nameStr) + font.width(dmgDetail);

            // Slide in from left
            float slideProgress = easeOutCubic(Math.min(1.0f, entryTime / 400f));
            // The row starts 40 px left of its resting spot and eases in over 400 ms.
            int slideX = (int) ((1f - slideProgress) * -40);

            int entryY = startY + (i - 1) * rowH;
            int baseX = (sw - totalW) / 2 + slideX;

            guiGraphics.drawString(font, rankStr, baseX, entryY, rankColor);
            guiGraphics.drawString(font, nameStr, baseX + font.width(rankStr), entryY, nameColor);
            guiGraphics.drawString(font, dmgDetail,
                    baseX + font.width(rankStr) + font.width(nameStr), entryY, dmgColor);

            // Highlight for viewer
            if (isViewer) {
                // Pulsing accent bar left of the viewer row
                float pulse = 0.3f + 0.2f * (float) Math.sin((entryTime % 2000) / 2000.0 * Math.PI * 2);
                // The alpha factor swings between 0.1 and 0.5 over a 2 s sine cycle and uses the
                // global alpha, not the row's own fade.
                int pA = (int) (255 * pulse * alpha);
                int pC = (pA << 24) | 0x55FF55;
                guiGraphics.fill(baseX - 4, entryY - 1, baseX - 2, entryY + lh, pC);
            }
        }
    }

    // ── PHASE: Viewer Rank Highlight (6500ms+) ─────────────────────────────────
    private static void renderViewerRank(GuiGraphics guiGraphics, Font font, int sw, int sh, long elapsed, float alpha) {
        if (elapsed < PHASE_VIEWER) return;

        if (viewerRank <= 0) {
            // Player dealt no damage — no rank to show
            return;
        }

        long phaseTime = elapsed - PHASE_VIEWER;

        // Fade in
        float fadeIn = easeOutCubic(Math.min(1.0f, phaseTime / 400f)) * alpha;
        int a = (int) (255 * fadeIn);
        if (a <= 0) return;

        int lh = font.lineHeight;

        // Ranks 1 to 5 only add an accent bar and a "YOU" label beside the row that is already
        // drawn; higher ranks get a new section below the list.
        if (viewerRank <= 5) {
            // Player is in the top 5 — highlight their entry with a pulsing accent + label
            float pulseCycle = (float) ((phaseTime % 1500) / 1500.0);
            float pulse = 0.25f + 0.2f * (float) Math.sin(pulseCycle * Math.PI * 2);
            int pA = (int) (255 * pulse * alpha);
            int pC = (pA << 24) | 0x55FF55;

            if (viewerRank == 1) {
                // Accent beside the #1 entry
                int t1Y = top1Y(sh, lh);
                // Rebuilds the #1 string only to measure it. Placement ignores that row's header
                // slide and xOffset, both of which have settled long before 6500 ms.
                String top1Text = buildTop1Text();
                int top1HalfW = font.width(top1Text) / 2;

                // Left accent
                guiGraphics.fill(sw / 2 - top1HalfW - 6, t1Y - 1, sw / 2 - top1HalfW - 4, t1Y + lh, pC);
            } else {
                // Accent beside the viewer's row in top 2–5
                int idx = viewerRank - 2; // 0-indexed for ranks 2-5
                int rowH = lh + 4;
                // Same row arithmetic as renderTopRanks: at line height 9, rank 3 sits one 13-px
                // row below rank 2.
                int entryY = top2_5StartY(sh, lh) + idx * rowH;
                int rowW = 200; // approximate

                // Left accent bar
                guiGraphics.fill(sw / 2 - rowW / 2, entryY - 1, sw / 2 - rowW / 2 + 2, entryY + lh, pC);
            }

            // "YOU" label after 400ms
            if (phaseTime >= 400) {
                // The label fades in over 300 ms to at most 180 alpha.
                float labelFade = easeOutCubic(Math.min(1.0f, (phaseTime - 400) / 300f)) * alpha;
                int lA = (int) (180 * labelFade);
                int lC = (lA << 24) | 0x55FF55;
                String youLabel = "\u25B6 YOU";
                if (viewerRank == 1) {
                    int labelY = top1Y(sh, lh);
                    String top1Text = buildTop1Text();
                    int top1HalfW = font.width(top1Text) / 2;
                    guiGraphics.drawString(font, youLabel,
                            sw / 2 + top1HalfW + 6, labelY, lC);
                } else {
                    int idx = viewerRank - 2;
                    int rowH = lh + 4;
                    int labelY = top2_5StartY(sh, lh) + idx * rowH;
                    guiGraphics.drawString(font, youLabel,
                            sw / 2 + 100, labelY, lC);
                }
            }
        } else {
            // Player is NOT in top 5 — show separate personal section
            int sectionY = viewerSectionY(sh, lh);

            // Separator line
            int sepA = (int) (85 * fadeIn);
            int sepC = (sepA << 24) | 0x3A3A55;
            // The dashed line sits 6 px above the section: 16 dashes, each 3 px long and spaced 5
            // px apart, starting 40 px left of centre.
            int sepY = sectionY - 6;
            // Draw dashed line
            for (int dx = 0; dx < 80; dx += 5) {
                guiGraphics.fill(sw / 2 - 40 + dx, sepY, sw / 2 - 40 + dx + 3, sepY + 1, sepC);
            }

            // "YOUR CONTRIBUTION" header
            String header = "YOUR CONTRIBUTION";
            int headerW = font.width(header);
            int headerColor = (a << 24) | 0xE8C84A;

            // Slide up + fade in
            float slideUp = easeOutCubic(Math.min(1.0f, phaseTime / 400f));
            // The header and details start 8 px low and rise into place over 400 ms.
            int yOff = (int) ((1f - slideUp) * 8);
            guiGraphics.drawString(font, header, (sw - headerW) / 2, sectionY + yOff, headerColor);

            // Flanking lines
            int fA = (int) (85 * fadeIn);
            int fC = (fA << 24) | 0xB8860B;
            int flankY = sectionY + yOff + lh / 2;
            int flankLen = 20;
            int flankMargin = 10;
            guiGraphics.fill((sw - headerW) / 2 - flankMargin - flankLen, flankY,
                    (sw - headerW) / 2 - flankMargin, flankY + 1, fC);
            guiGraphics.fill((sw + headerW) / 2 + flankMargin, flankY,
                    (sw + headerW) / 2 + flankMargin + flankLen, flankY + 1, fC);

            // Player details line (fades in after 300ms delay)
            if (phaseTime >= 300) {
                // Details fade in between 300 and 700 ms into the phase.
                float detailFade = easeOutCubic(Math.min(1.0f, (phaseTime - 300) / 400f)) * alpha;
                int dA = (int) (255 * detailFade);
                if (dA > 0) {
                    // In the debug case, 2000 of 100000 gives 2.0%.
                    float pct = maxHP > 0 ? (viewerDamage / maxHP * 100f) : 0;
                    String dmgStr = BossBarRenderer.formatHP(viewerDamage);
                    Minecraft mcRef = Minecraft.getInstance();
                    // The name comes from the local player's profile, since it is not among the
                    // stored fields; if the player is gone it reads "You".
                    String playerName = mcRef.player != null ? mcRef.player.getGameProfile().name() : "You";

                    String rankText = "#" + viewerRank;
                    String nameText = "  " + playerName;
                    String dmgText = "  \u2014  " + dmgStr + " dmg (" + String.format("%.1f%%", pct) + ")";

                    int fullW = font.width(rankText) + font.width(nameText) + font.width(dmgText);
                    // The detail row sits one line plus 6 px below the header and shares its slide
                    // offset.
                    int detailY = sectionY + lh + 6 + yOff;

                    int rankC = (dA << 24) | 0x55FF55;
                    int nameC = (dA << 24) | 0xFFFFFF;
                    int dmgC = (dA << 24) | 0xCCCCDD;

                    int drawX = (sw - fullW) / 2;
                    guiGraphics.drawString(font, rankText, drawX, detailY, rankC);
                    drawX += font.width(rankText);
                    guiGraphics.drawString(font, nameText, drawX, detailY, nameC);
                    drawX += font.width(nameText);
                    guiGraphics.drawString(font, dmgText, drawX, detailY, dmgC);
                }
            }
        }
    }

    // ── Ambient sparkles (subtle) ──────────────────────────────────────────────
    private static void renderSparkles(GuiGraphics guiGraphics, int sw, int sh, long elapsed, float alpha) {
        // Sparkles begin with the #1 reveal and stop once the global fade drops to 10% or below.
        if (elapsed < PHASE_TOP1) return;
        if (alpha <= 0.1f) return;

        int sparkAlpha = (int) (85 * alpha);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Lissajous orbital motion around screen center
            float t = (elapsed + particleSeedX[i]) * 0.001f;
            // The horizontal swing reaches 30% of the screen width either side of centre, the
            // vertical only ±45 px, each at a different rate (0.7 against 0.5).
            float px = sw / 2f + (float) (Math.sin(t * 0.7 + particleSeedY[i] * 0.1) * (sw * 0.3));
            float py = sh / 2f + (float) (Math.cos(t * 0.5 + particleSeedX[i] * 0.15) * 45);

            // Twinkle
            float twinkle = (float) (Math.sin(t * 3f + i * 1.7) * 0.5 + 0.5);
            // twinkle lies in [0, 1]; any particle whose alpha comes out below 6 is skipped.
            int sparkA = (int) (sparkAlpha * twinkle);
            if (sparkA > 5) {
                // Every third particle (6 of the 16) is bright gold at 2 px; the rest are dim gold
                // at 1 px.
                int baseColor = (i % 3 == 0) ? COLOR_GOLD : COLOR_GOLD_DIM;
                // Masks off the constant's opaque alpha and substitutes the twinkling one.
                int color = (sparkA << 24) | (baseColor & 0x00FFFFFF);
                int size = (i % 3 == 0) ? 2 : 1;
                guiGraphics.fill((int) px, (int) py, (int) px + size, (int) py + size, color);
            }
        }
    }

    // ── Utility ────────────────────────────────────────────────────────────────
    private static String buildTop1Text() {
        // Must produce exactly the string renderTopContributor builds inline, or the viewer accent
        // and "YOU" label will sit away from the row's edges.
        if (rankings.isEmpty()) return "";
        var top1 = rankings.get(0);
        float pct = maxHP > 0 ? (top1.damage / maxHP * 100f) : 0;
        String dmgStr = BossBarRenderer.formatHP(top1.damage);
        return "\u2605 " + top1.name + "  \u2014  " + dmgStr + " dmg"
                + " (" + String.format("%.1f%%", pct) + ")";
    }

    // ── Sound playback ─────────────────────────────────────────────────────────
    private static void playSounds(Minecraft mc, long elapsed) {
        // Each cue below fires once per animation, guarded by its flag, as soon as a frame sees
        // its time reached; after a late or skipped frame, several overdue cues can start in the
        // same frame.
        if (mc.getSoundManager() == null) return;

        if (elapsed >= PHASE_VIGNETTE && !soundVignettePlayed) {
            soundVignettePlayed = true;
            // Deep ominous tone
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.ENDER_DRAGON_GROWL, 0.6f, 0.30f));
        }

        // Fires 200 ms after typing begins.
        if (elapsed >= PHASE_KILL_TEXT + 200 && !soundKillTextPlayed) {
            soundKillTextPlayed = true;
            // Exciting reveal sound
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.70f));
        }

        if (elapsed >= PHASE_TOP1 + 500 && !soundTop1Played) {
            soundTop1Played = true;
            // Level up — #1 reveal
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.PLAYER_LEVELUP, 1.2f, 0.50f));
        }

        if (elapsed >= PHASE_TOP2_5 && rankings.size() > 1) {
            long phaseTime = elapsed - PHASE_TOP2_5;
            long staggerDelay = 300;

            // One cue per row after #1, at offsets 0, 300, 600 and 900 ms to match renderTopRanks,
            // with pitch stepping 1.0, 1.1, 1.2 and 1.3.
            for (int i = 0; i < Math.min(rankings.size() - 1, 4); i++) {
                long entryTrigger = i * staggerDelay;
                if (phaseTime >= entryTrigger && !soundTopEntryPlayed[i]) {
                    soundTopEntryPlayed[i] = true;
                    // Subtle pop for each rank
                    float pitch = 1.0f + i * 0.10f;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.30f));
                }
            }
        }

        // Only a ranked viewer gets this cue, mirroring the early return in renderViewerRank.
        if (elapsed >= PHASE_VIEWER && viewerRank > 0 && !soundViewerPlayed) {
            soundViewerPlayed = true;
            // Personal highlight sound
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.40f));
        }

        if (elapsed >= PHASE_FADE_OUT && !soundFadeOutPlayed) {
            soundFadeOutPlayed = true;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 0.15f));
        }
    }

    // ── Easing functions ───────────────────────────────────────────────────────
    private static float easeInQuad(float t) {
        // Slow start and fast finish; t = 0.5 gives 0.25.
        return t * t;
    }

    private static float easeOutCubic(float t) {
        // Equal to 1 − (1 − t)³, which starts fast and finishes slowly; t = 0.5 gives 0.875.
        t -= 1;
        return t * t * t + 1;
    }

    private static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1;
        // Returns 0 at t = 0 and 1 at t = 1 but exceeds 1 in between; t = 0.7 gives about 1.08,
        // which produces the overshoot in the header and #1 row.
        return 1 + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }
}
