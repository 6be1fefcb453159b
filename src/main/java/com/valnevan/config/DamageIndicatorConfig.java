/*
 * Declares two NeoForge config specs, a client one for the boss bar, entity health card, hit
 * display and floating damage numbers, and a server one for boss damage tracking and loot
 * allocation. Two static initializers each build a spec with their own Builder, nest values under
 * pushed sections, and store every value handle in a public static field. Callers read values
 * through the static getters. Each getter wraps get() in a try and returns a fixed fallback if the
 * read throws, so callers always receive a usable setting.
 */
package com.valnevan.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state. Both specs are built during class initialization, so the first access
 * to any member runs both static blocks in source order.
 */
public class DamageIndicatorConfig {

    // === CLIENT CONFIG ===
    public static ModConfigSpec CLIENT_SPEC;
    /**
     * These client handles are null until the first static block has run. Because they are static
     * fields of this class, any access to them starts that initialization first.
     */
    public static ModConfigSpec.BooleanValue CUSTOM_BOSS_BAR_ENABLED;
    public static ModConfigSpec.BooleanValue DAMAGE_PROGRESS_ENABLED;
    /**
     * Minimum bar width in pixels, limited to 100 through 500 with a default of 250. The getter's
     * fallback uses the same 250.
     */
    public static ModConfigSpec.IntValue BOSS_BAR_WIDTH;
    public static ModConfigSpec.IntValue MAX_BOSS_BARS;
    public static ModConfigSpec.BooleanValue BOSS_DEATH_ANIMATION_ENABLED;

    public static ModConfigSpec.BooleanValue ENTITY_HEALTH_ENABLED;
    public static ModConfigSpec.BooleanValue ENTITY_HEALTH_DAMAGE_PROGRESS;
    /**
     * Distance in blocks, limited to 4.0 through 128.0 with a default of 32.0.
     */
    public static ModConfigSpec.DoubleValue ENTITY_HEALTH_RANGE;
    /**
     * Stored in minutes (0 to 60). getEntityHealthDamageProgressInactivityTimeoutMs converts it to
     * milliseconds.
     */
    public static ModConfigSpec.IntValue ENTITY_HEALTH_DAMAGE_PROGRESS_INACTIVITY_TIMEOUT;
    public static ModConfigSpec.BooleanValue ENTITY_HEALTH_LEFT;

    // Damage Indicator HUD
    public static ModConfigSpec.BooleanValue DAMAGE_INDICATOR_HUD_ENABLED;
    public static ModConfigSpec.BooleanValue DAMAGE_INDICATOR_HUD_LEFT;

    // Floating Damage Numbers
    public static ModConfigSpec.BooleanValue GLOBAL_PLAYER_FLOATING_DAMAGE_NUMBERS;
    public static ModConfigSpec.DoubleValue GLOBAL_PLAYER_FLOATING_DAMAGE_RANGE;

    // === SERVER CONFIG ===
    public static ModConfigSpec SERVER_SPEC;
    public static ModConfigSpec.BooleanValue BOSS_DAMAGE_TRACKING;
    public static ModConfigSpec.IntValue BOSS_DAMAGE_MAX_ENTRIES;
    public static ModConfigSpec.BooleanValue RELIC_CRIT_INTEGRATION;
    /**
     * Stored in minutes. getBossDamageInactivityTimeoutTicks converts it into server ticks.
     */
    public static ModConfigSpec.IntValue BOSS_DAMAGE_INACTIVITY_TIMEOUT;


    /**
     * Winner-selection strategies for loot allocation. defineEnum below stores the chosen constant
     * by name, so renaming a constant changes which value an existing config file must contain.
     */
    public enum BossLootSelectionMode { HIGHEST_DAMAGE, WEIGHTED_DAMAGE, WEIGHTED_RANK, RANDOM_ELIGIBLE }
    public static ModConfigSpec.BooleanValue BOSS_LOOT_ALLOCATION_ENABLED;
    public static ModConfigSpec.EnumValue<BossLootSelectionMode> BOSS_LOOT_SELECTION_MODE;
    /**
     * Limited to 1 through 100. The option text says HIGHEST_DAMAGE ignores it and always uses
     * rank 1.
     */
    public static ModConfigSpec.IntValue BOSS_LOOT_ELIGIBLE_TOP_RANKS;
    public static ModConfigSpec.DoubleValue BOSS_LOOT_MINIMUM_DAMAGE;
    public static ModConfigSpec.DoubleValue BOSS_LOOT_MINIMUM_SHARE_PERCENT;
    public static ModConfigSpec.DoubleValue BOSS_LOOT_MAX_WINNER_DISTANCE;
    public static ModConfigSpec.BooleanValue BOSS_LOOT_DELIVER_TO_INVENTORY;
    public static ModConfigSpec.DoubleValue ELITE_MINIMUM_MAX_HEALTH;
    /**
     * Lists of 'namespace:path' patterns. The element validators below accept only Strings that
     * contain a colon.
     */
    public static ModConfigSpec.ConfigValue<List<? extends String>> ELITE_ENTITY_RULES;
    public static ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_ELITE_ENTITY_RULES;

    static {
        // Each define call between a push and its pop is keyed under the pushed section. That is
        // why the repeated key 'enabled' ends up at distinct paths such as bossbar.enabled and
        // entityhealth.enabled.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Custom Boss Bar HUD").push("bossbar");

        CUSTOM_BOSS_BAR_ENABLED = builder
                .comment("Replace vanilla boss bars with the custom styled boss bar HUD")
                .define("enabled", true);

        DAMAGE_PROGRESS_ENABLED = builder
                .comment("Show per-player damage contribution below boss bars (requires server-side mod)")
                .define("damageProgress", true);

        BOSS_BAR_WIDTH = builder
                .comment("Minimum width of the custom boss bar in pixels. The bar auto-expands if the entity name and HP text need more space.")
                .defineInRange("barWidth", 250, 100, 500);

        MAX_BOSS_BARS = builder
                .comment("Maximum number of boss bars shown on screen at once. Remaining bars are indicated with a '+N more' label.")
                .defineInRange("maxBossBars", 3, 1, 10);

        BOSS_DEATH_ANIMATION_ENABLED = builder
                .comment("Play a cinematic death animation overlay when a boss entity dies. Shows damage rankings, contributor highlights, and fade effects.")
                .define("deathAnimation", true);

        // Each push needs a matching pop before build. If this pop were missing, the sections
        // pushed afterwards would nest inside 'bossbar' and their paths would change.
        builder.pop();

        builder.comment("Entity Health Indicator").push("entityhealth");

        ENTITY_HEALTH_ENABLED = builder
                .comment("Show a health card for the entity you are looking at or recently damaged")
                .define("enabled", true);

        ENTITY_HEALTH_DAMAGE_PROGRESS = builder
                .comment("Show your personal damage contribution below the entity health bar. Only applies when the entity health indicator is enabled.")
                .define("damageProgress", true);

        ENTITY_HEALTH_DAMAGE_PROGRESS_INACTIVITY_TIMEOUT = builder
                .comment("Minutes of inactivity (no damage dealt) before your personal damage contribution "
                        + "is removed from the normal entity health indicator. Set to 0 to disable inactivity pruning for normal entity progress.")
                .defineInRange("inactivityTimeout", 5, 0, 60);

        ENTITY_HEALTH_RANGE = builder
                .comment("Maximum distance (blocks) at which the entity health indicator is shown")
                .defineInRange("range", 32.0, 4.0, 128.0);

        ENTITY_HEALTH_LEFT = builder
                .comment("Position the entity health indicator at the top-left side of the screen. When false (default), it appears at the top-center below boss bars.")
                .define("leftSide", false);

        builder.pop();

        builder.comment("Damage Indicator HUD (center-screen hit display)").push("damageindicator");

        DAMAGE_INDICATOR_HUD_ENABLED = builder
                .comment("Show the damage indicator HUD (hit count, HIT/CRIT text, and accumulated damage). This is the large center-screen display that appears when you deal damage.")
                .define("enabled", true);

        DAMAGE_INDICATOR_HUD_LEFT = builder
                .comment("Position the damage indicator HUD on the center-left side of the screen. When false (default), it appears on the center-right side.")
                .define("leftSide", false);

        builder.pop();

        builder.comment("Floating Damage Numbers").push("floatingdamagenumbers");
        GLOBAL_PLAYER_FLOATING_DAMAGE_NUMBERS = builder
                .comment("Show floating damage numbers dealt by other players. Requires the mod on both the server and client.")
                .define("globalPlayers", true);

        GLOBAL_PLAYER_FLOATING_DAMAGE_RANGE = builder
                .comment("Maximum distance (blocks) for floating damage numbers caused by other players. Your own damage numbers are not affected.")
                .defineInRange("globalPlayersRange", 32.0, 4.0, 128.0);
        builder.pop();

        // Built only after the last section is popped. The handles assigned above belong to this
        // spec, not to SERVER_SPEC.
        CLIENT_SPEC = builder.build();
    }

    static {
        // A fresh Builder keeps the server keys out of CLIENT_SPEC. This block runs after the
        // client block because static initializers execute in source order.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Boss Damage Tracking").push("bossdamage");

        BOSS_DAMAGE_TRACKING = builder
                .comment("Track and broadcast per-player damage to boss entities for the damage progress display")
                .define("enabled", true);

        // Limited to 1 through 30 contributors with a default of 5. The getter falls back to the
        // same 5.
        BOSS_DAMAGE_MAX_ENTRIES = builder
                .comment("Maximum number of top damage contributors shown in the boss bar progress list. "
                        + "If the viewing player is not in the top N, they are appended as an extra entry.")
                .defineInRange("maxEntries", 5, 1, 30);

        // The option text says this flag only matters when the other mod is installed. The getter
        // below just reports the flag.
        RELIC_CRIT_INTEGRATION = builder
                .comment("Use Sol's Relic System custom crit detection when that mod is installed. When disabled, only vanilla Minecraft critical hit detection is used. Has no effect if Sol's Relic System is not installed.")
                .define("relicCritIntegration", true);

        // Zero is allowed and, per the option text, turns off pruning. The conversion to ticks
        // keeps 0 as 0.
        BOSS_DAMAGE_INACTIVITY_TIMEOUT = builder
                .comment("Minutes of inactivity (no damage dealt) before a player is removed from the boss "
                        + "damage progress list. Removed inactive players are excluded from the final death summary unless they attack again before the boss dies. Set to 0 to disable inactivity pruning for live progress display.")
                .defineInRange("inactivityTimeout", 5, 0, 60);

        builder.pop();

        builder.comment("Boss and Elite Loot Allocation").push("bossloot");
        BOSS_LOOT_ALLOCATION_ENABLED = builder
                .comment("Give a boss or elite mob's complete standard item-drop bundle to one eligible damage contributor. This is server-authoritative and enabled by default.")
                .define("enabled", true);

        BOSS_LOOT_SELECTION_MODE = builder
                .comment("How the winner is selected: HIGHEST_DAMAGE always selects rank 1; WEIGHTED_DAMAGE uses each player's damage as their chance weight; WEIGHTED_RANK gives higher ranks better odds; RANDOM_ELIGIBLE gives equal odds.")
                .defineEnum("selectionMode", BossLootSelectionMode.HIGHEST_DAMAGE);

        BOSS_LOOT_ELIGIBLE_TOP_RANKS = builder
                .comment("How many top-ranked contributors can enter random/weighted selection. HIGHEST_DAMAGE always uses rank 1.")
                .defineInRange("eligibleTopRanks", 5, 1, 100);

        // Measured in damage points, limited to 0.0 through 1e9 with a default of 1.0.
        BOSS_LOOT_MINIMUM_DAMAGE = builder
                .comment("Minimum real damage required to be eligible. This prevents zero-damage and tag-hit claims.")
                .defineInRange("minimumDamage", 1.0, 0.0, 1_000_000_000.0);

        // A percentage, not a fraction. The default 1.0 means 1% of all player damage, so a boss
        // taking 500 total needs at least 5 from a contributor.
        BOSS_LOOT_MINIMUM_SHARE_PERCENT = builder
                .comment("Minimum percentage of all player damage required to be eligible (0 disables).")
                .defineInRange("minimumDamageSharePercent", 1.0, 0.0, 100.0);

        // Here 0.0 means no distance cap within the dimension, not a zero-block radius.
        BOSS_LOOT_MAX_WINNER_DISTANCE = builder
                .comment("Winner must be online, in the boss's dimension, and within this many blocks when it dies. Set to 0 for unlimited same-dimension distance. If nobody qualifies, drops remain normal.")
                .defineInRange("maxWinnerDistance", 128.0, 0.0, 4096.0);

        BOSS_LOOT_DELIVER_TO_INVENTORY = builder
                .comment("Insert the complete drop bundle into the selected winner's inventory. If it cannot all fit, the next eligible damage rank is tried. If nobody can fit it, drops remain at the boss and are exclusive to the selected winner for 10 seconds. If false, inventory delivery is skipped.")
                .define("deliverToInventory", true);

        // The default 0.0 leaves the health-based fallback off, as the option text describes.
        ELITE_MINIMUM_MAX_HEALTH = builder
                .comment("Optional fallback for modded mobs without boss bars or matching entity rules. Set above 0 only when your pack needs it. Vanilla mobs are never classified by health alone.")
                .defineInRange("eliteMinimumMaxHealth", 0.0, 0.0, 1_000_000_000.0);

        // The default list holds seven patterns. The validator uses an instanceof pattern, so any
        // element that is not a String, or is a String without ':', fails validation.
        ELITE_ENTITY_RULES = builder
                .comment("Additional entities that should use boss/elite loot allocation. Use the full "
                        + "'modid:entity_name' registry ID, such as 'minecraft:zombie' or 'modid:entity_name'. "
                        + "Exact IDs and '*'/'?' wildcard patterns are supported. Boss-bar mobs are detected automatically. "
                        + "These defaults cover the Warden and common mod naming conventions.")
                .defineList("eliteEntityRules", Arrays.asList(
                        "minecraft:warden", "*:elite_*", "*:*_elite", "*:boss_*", "*:*_boss",
                        "*:miniboss_*", "*:*_miniboss"), value -> value instanceof String s && s.contains(":"));

        // Starts empty, so by default nothing is excluded. Elements must pass the same colon check
        // as the inclusion list.
        EXCLUDED_ELITE_ENTITY_RULES = builder
                .comment("Entities that must never use boss/elite loot allocation. Use the full "
                        + "'modid:entity_name' registry ID, such as 'minecraft:zombie' or 'modid:entity_name'. "
                        + "Exact IDs and '*'/'?' wildcard patterns are supported. Exclusions override included "
                        + "entity rules and every automatic signal, including boss bars and the health threshold.")
                .defineList("excludedEntityRules", Collections.emptyList(),
                        value -> value instanceof String s && s.contains(":"));

        builder.pop();

        SERVER_SPEC = builder.build();
    }

    /**
     * For this getter and nearly all the others, the fallback equals the define default. A failed
     * read therefore behaves like an untouched config entry.
     */
    public static boolean isBossBarEnabled() {
        try { return CUSTOM_BOSS_BAR_ENABLED.get(); } catch (Exception e) { return true; }
    }

    public static boolean isDamageProgressEnabled() {
        try { return DAMAGE_PROGRESS_ENABLED.get(); } catch (Exception e) { return true; }
    }

    public static boolean isEntityHealthEnabled() {
        try { return ENTITY_HEALTH_ENABLED.get(); } catch (Exception e) { return true; }
    }

    public static int getBossBarWidth() {
        // The fallback of 250 mirrors the defineInRange default.
        try { return BOSS_BAR_WIDTH.get(); } catch (Exception e) { return 250; }
    }

    public static double getEntityHealthRange() {
        try { return ENTITY_HEALTH_RANGE.get(); } catch (Exception e) { return 32.0; }
    }

    public static boolean isBossDamageTrackingEnabled() {
        try { return BOSS_DAMAGE_TRACKING.get(); } catch (Exception e) { return true; }
    }

    public static int getBossDamageMaxEntries() {
        try { return BOSS_DAMAGE_MAX_ENTRIES.get(); } catch (Exception e) { return 5; }
    }

    public static int getMaxBossBars() {
        // The fallback of 3 matches the default for maxBossBars.
        try { return MAX_BOSS_BARS.get(); } catch (Exception e) { return 3; }
    }

    public static boolean isBossDeathAnimationEnabled() {
        try { return BOSS_DEATH_ANIMATION_ENABLED.get(); } catch (Exception e) { return true; }
    }

    public static boolean isEntityHealthDamageProgressEnabled() {
        try { return ENTITY_HEALTH_DAMAGE_PROGRESS.get(); } catch (Exception e) { return true; }
    }

    public static boolean isDamageIndicatorHudEnabled() {
        try { return DAMAGE_INDICATOR_HUD_ENABLED.get(); } catch (Exception e) { return true; }
    }

    public static boolean isDamageIndicatorHudLeft() {
        // The fallback false means right-side placement, the same as the define default.
        try { return DAMAGE_INDICATOR_HUD_LEFT.get(); } catch (Exception e) { return false; }
    }

    public static boolean isGlobalPlayerFloatingDamageNumbersEnabled() {
        try { return GLOBAL_PLAYER_FLOATING_DAMAGE_NUMBERS.get(); } catch (Exception e) { return true; }
    }

    public static double getGlobalPlayerFloatingDamageRange() {
        // The fallback of 32.0 matches the globalPlayersRange default.
        try { return GLOBAL_PLAYER_FLOATING_DAMAGE_RANGE.get(); } catch (Exception e) { return 32.0; }
    }

    public static boolean isBossLootAllocationEnabled() {
        try { return BOSS_LOOT_ALLOCATION_ENABLED.get(); } catch (Exception e) { return true; }
    }

    public static BossLootSelectionMode getBossLootSelectionMode() {
        // Falls back to HIGHEST_DAMAGE, the same constant that defineEnum uses as its default.
        try { return BOSS_LOOT_SELECTION_MODE.get(); } catch (Exception e) { return BossLootSelectionMode.HIGHEST_DAMAGE; }
    }

    public static int getBossLootEligibleTopRanks() {
        // The fallback of 5 matches the eligibleTopRanks default.
        try { return BOSS_LOOT_ELIGIBLE_TOP_RANKS.get(); } catch (Exception e) { return 5; }
    }

    public static double getBossLootMinimumDamage() {
        try { return BOSS_LOOT_MINIMUM_DAMAGE.get(); } catch (Exception e) { return 1.0; }
    }

    public static double getBossLootMinimumSharePercent() {
        try { return BOSS_LOOT_MINIMUM_SHARE_PERCENT.get(); } catch (Exception e) { return 1.0; }
    }

    public static double getBossLootMaxWinnerDistance() {
        // The fallback of 128.0 matches the maxWinnerDistance default.
        try { return BOSS_LOOT_MAX_WINNER_DISTANCE.get(); } catch (Exception e) { return 128.0; }
    }

    public static boolean shouldDeliverBossLootToInventory() {
        try { return BOSS_LOOT_DELIVER_TO_INVENTORY.get(); } catch (Exception e) { return true; }
    }

    public static double getEliteMinimumMaxHealth() {
        // The fallback of 0.0 matches the default, so a failed read keeps the health fallback off.
        try { return ELITE_MINIMUM_MAX_HEALTH.get(); } catch (Exception e) { return 0.0; }
    }

    public static List<? extends String> getEliteEntityRules() {
        // Unlike the other getters, this fallback differs from the configured default. It has one
        // entry, 'minecraft:warden', while the default list holds seven patterns, so the wildcard
        // rules are dropped when the read fails.
        try { return ELITE_ENTITY_RULES.get(); } catch (Exception e) {
            // Both this fallback and the empty one below are the immutable lists that Collections
            // returns, so callers must not modify them.
            return Collections.singletonList("minecraft:warden");
        }
    }

    public static List<? extends String> getExcludedEliteEntityRules() {
        try { return EXCLUDED_ELITE_ENTITY_RULES.get(); } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public static boolean isEntityHealthLeft() {
        // Returns false on failure, which keeps the card at the top-center position.
        try { return ENTITY_HEALTH_LEFT.get(); } catch (Exception e) { return false; }
    }

    /**
     * Returns the inactivity timeout for normal entity damage progress in milliseconds.
     *
     * Zero disables UI inactivity pruning.
     */
    public static long getEntityHealthDamageProgressInactivityTimeoutMs() {
        try {
            int minutes = ENTITY_HEALTH_DAMAGE_PROGRESS_INACTIVITY_TIMEOUT.get();
            // The long literal 60_000L makes the product a long. The default of 5 minutes gives
            // 300_000 ms, and the maximum of 60 gives 3_600_000 ms.
            return minutes * 60_000L;
        } catch (Exception e) {
            // 300_000 ms is 5 minutes, the same as the define default.
            return 300_000L;
        }
    }

    public static boolean isRelicCritIntegrationEnabled() {
        // Defaults to true on failure, matching relicCritIntegration's define default.
        try { return RELIC_CRIT_INTEGRATION.get(); } catch (Exception e) { return true; }
    }

    /**
     * Returns the inactivity timeout in server ticks (1200 ticks = 1 minute).
     * Returns 0 if disabled (live progress display never truncates).
     */
    public static long getBossDamageInactivityTimeoutTicks() {
        try {
            int minutes = BOSS_DAMAGE_INACTIVITY_TIMEOUT.get();
            // For example, the default of 5 minutes gives 5 × 1200 = 6000 ticks, and the maximum
            // of 60 gives 72_000 ticks. Multiplying by a long literal makes the product a long.
            return minutes * 1200L; // 1200 ticks per minute
        } catch (Exception e) {
            // 6000 ticks is the 5-minute default, so a failed read prunes at the same point as an
            // untouched config.
            return 6000L;
        }
    }
}
