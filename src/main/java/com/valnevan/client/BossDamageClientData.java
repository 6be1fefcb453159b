/*
 * Keeps the latest per-boss damage snapshot received from the server on the client, keyed by boss
 * bar, with a reverse index from entity id to boss bar. Each update replaces the whole BossData
 * for its bar and refreshes the reverse mapping. Removals clear both maps, using conditional
 * removal so that an entity remapped to a newer bar keeps that mapping. Entries drop out when the
 * caller's active-bar set no longer contains them, or 30 seconds after their last update. An
 * attack on a mapped entity marks its bar as prioritized for 10 seconds.
 */
package com.valnevan.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores boss damage distribution data received from server.
 */
public class BossDamageClientData {
    public static class BossData {
        public final UUID bossBarId;
        public final int entityId;
        public final String entityName;
        public float currentHP;
        public float maxHP;
        public final int totalHealthLayers;
        public final int remainingHealthLayers;
        public final boolean layersExpandHealthPool;
        public final Map<String, Float> playerDamages;
        /** The local player's rank in this boss's damage ranking. */
        public int viewerRank;
        /** Whether the local player's row was appended to playerDamages. */
        public boolean viewerAppended;
        public long lastUpdateTime;

        public BossData(UUID bossBarId, int entityId, String entityName, float currentHP, float maxHP,
                        int totalHealthLayers, int remainingHealthLayers, boolean layersExpandHealthPool,
                        Map<String, Float> playerDamages, int viewerRank, boolean viewerAppended) {
            this.bossBarId = bossBarId;
            this.entityId = entityId;
            this.entityName = entityName;
            this.currentHP = currentHP;
            this.maxHP = maxHP;
            // Layer counts are clamped so that total is at least 1 and remaining lies in [0,
            // total]. For example, total 0 and remaining 5 become total 1 and remaining 1.
            this.totalHealthLayers = Math.max(1, totalHealthLayers);
            this.remainingHealthLayers = Math.max(0, Math.min(this.totalHealthLayers, remainingHealthLayers));
            this.layersExpandHealthPool = layersExpandHealthPool;
            // The LinkedHashMap copy keeps the given map's iteration order, which is the ranking
            // order as received, and isolates the snapshot from later changes to the caller's map.
            this.playerDamages = new LinkedHashMap<>(playerDamages);
            this.viewerRank = viewerRank;
            this.viewerAppended = viewerAppended;
            // Every update builds a new BossData, so each update restarts the 30-second staleness
            // timer checked in cleanupStale.
            this.lastUpdateTime = System.currentTimeMillis();
        }

        /**
         * After clamping, a boss counts as layered only with two or more layers.
         */
        public boolean hasLayeredHealth() {
            return totalHealthLayers > 1;
        }
    }

    // Boss data indexed by boss bar UUID
    private static final Map<UUID, BossData> dataByBossBar = new ConcurrentHashMap<>();
    // Entity ID to boss bar UUID mapping
    private static final Map<Integer, UUID> entityToBossBar = new ConcurrentHashMap<>();
    // Boss bar of the boss the player last attacked, and when that attack was recorded
    private static volatile UUID prioritizedBossBarId = null;
    private static volatile long prioritizedTime = 0;

    public static void updateBossData(UUID bossBarId, int entityId, String entityName,
                                       float currentHP, float maxHP,
                                       int totalHealthLayers, int remainingHealthLayers,
                                       boolean layersExpandHealthPool,
                                       Map<String, Float> playerDamages,
                                       int viewerRank, boolean viewerAppended) {
        BossData data = new BossData(bossBarId, entityId, entityName, currentHP, maxHP,
                totalHealthLayers, remainingHealthLayers, layersExpandHealthPool, playerDamages,
                viewerRank, viewerAppended);

        dataByBossBar.put(bossBarId, data);
        // If this entity was mapped to a different bar, that mapping is overwritten. The old bar's
        // data stays in dataByBossBar until it is removed or expires.
        entityToBossBar.put(entityId, bossBarId);
    }

    public static BossData getData(UUID bossBarId) {
        return dataByBossBar.get(bossBarId);
    }

    public static boolean isTrackedBoss(int entityId) {
        return entityToBossBar.containsKey(entityId);
    }

    public static void removeBossBar(UUID bossBarId) {
        BossData removed = dataByBossBar.remove(bossBarId);
        if (removed != null) {
            // The two-argument remove deletes the mapping only if the entity still points at this
            // bar, so a newer bar for the same entity is not unmapped.
            entityToBossBar.remove(removed.entityId, bossBarId);
        }
    }

    /**
     * Attacks on entities without a boss bar mapping leave the existing priority untouched.
     */
    public static void recordAttackOnEntity(int entityId) {
        UUID bossBarId = entityToBossBar.get(entityId);
        if (bossBarId != null) {
            prioritizedBossBarId = bossBarId;
            prioritizedTime = System.currentTimeMillis();
        }
    }

    /**
     * Gets the boss bar ID of the prioritized boss (the one the player last attacked)
     */
    public static UUID getPrioritizedBossBarId() {
        // The volatile field is read once so that the expiry check and the return use the same
        // value.
        UUID id = prioritizedBossBarId;
        // The priority lapses 10000 ms after the last recorded attack. For example, an attack at
        // t=0 read at t=10001 clears the field and returns null, so a later read also sees null.
        if (id != null && System.currentTimeMillis() - prioritizedTime > 10000) {
            prioritizedBossBarId = null;
            return null;
        }
        return id;
    }

    public static void reset() {
        dataByBossBar.clear();
        entityToBossBar.clear();
        prioritizedBossBarId = null;
    }

    public static void cleanupStale() {
        long now = System.currentTimeMillis();
        dataByBossBar.entrySet().removeIf(entry -> {
            // Bars with no update for more than 30000 ms are dropped along with their entity
            // mapping, if that mapping still points at them.
            if (now - entry.getValue().lastUpdateTime > 30000) {
                entityToBossBar.remove(entry.getValue().entityId, entry.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Removes map entries that were not re-confirmed by the client's current boss bars.
     *
     * @param activeBossBars Boss bar UUIDs the client currently reports.
     */
    public static void syncActiveBossBars(Set<UUID> activeBossBars) {
        dataByBossBar.entrySet().removeIf(entry -> {
            if (!activeBossBars.contains(entry.getKey())) {
                entityToBossBar.remove(entry.getValue().entityId, entry.getKey());
                return true;
            }
            return false;
        });
        // Even bars the client still reports are dropped here if their data has gone 30 seconds
        // without an update.
        cleanupStale();
    }
}
