/*
 * Tracks player-caused damage on the server, sends damage-number packets, keeps per-entity damage
 * ledgers for mobs that show a boss bar or qualify for loot allocation, sends death summaries, and
 * hands boss drops to a chosen contributor. A critical-hit event stores a crit flag and a
 * pre-damage event stores the victim's health. The post-damage handler then uses both to send
 * packets and feed trackBossDamage. Death, drops and server-tick handlers later consume the
 * ledgers. All handlers share static maps keyed by entity or player UUID, plus per-class caches of
 * reflective lookups. The server tick resends boss-bar damage lists every 20 ticks, prunes caches
 * every 200 ticks, and releases protected ground drops once their unlock time passes.
 */
package com.valnevan.event;

import com.valnevan.ValneVan;
import com.valnevan.command.SolsDICommand;
import com.valnevan.config.DamageIndicatorConfig;
import com.valnevan.network.BossDamagePacket;
import com.valnevan.network.BossDeathSummaryPacket;
import com.valnevan.network.DamageIndicatorNetwork;
import com.valnevan.network.DamageIndicatorPacket;
import com.valnevan.network.GlobalDamageNumberPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ServerDamageHandler {
    /**
     * Upper bound on GlobalDamageNumberPacket broadcasts per server tick, shared by all entities;
     * the 129th hit in one tick sends no global number.
     */
    private static final int MAX_GLOBAL_DAMAGE_BROADCASTS_PER_TICK = 128;
    /**
     * Starts at Long.MIN_VALUE, which an int tick count never equals, so the first reservation
     * resets the counter.
     */
    private static long globalDamageBroadcastTick = Long.MIN_VALUE;
    private static int globalDamageBroadcastCount = 0;
    /**
     * Crit flag per attacking player, written by onCriticalHit and removed by the next damage that
     * player deals, so a flag never carries over to a later hit; onPlayerDisconnect also clears
     * it.
     */
    private static final Map<UUID, Boolean> pendingCrits = new HashMap<>();
    /**
     * Health of each victim just before a hit, stored in onLivingDamagePre and removed in
     * onLivingDamage, so an entry lives only for one damage event.
     */
    private static final Map<UUID, Float> preDamageHealth = new ConcurrentHashMap<>();
    /**
     * Null means the mod list has not been checked yet; after the first call it holds the cached
     * answer.
     */
    private static Boolean solsRelicLoaded = null;

    private static boolean isSolsRelicLoaded() {
        if (solsRelicLoaded == null) {
            solsRelicLoaded = ModList.get().isLoaded("solsrelicsystem");
        }
        return solsRelicLoaded;
    }

    /**
     * Damage ledger per victim entity UUID, created by trackBossDamage and dropped by
     * clearBossTracking, the rebroadcast pass, or the tick handler when both features are off.
     */
    private static final Map<UUID, DamageLedger> bossDamageLedgers = new ConcurrentHashMap<>();
    /**
     * Per entity class, either a Field[] path of length 1 or 2 to a ServerBossEvent, or
     * NO_BOSS_FIELD; the sentinel is needed because ConcurrentHashMap cannot store null.
     */
    private static final Map<Class<?>, Object> bossInfoFieldCache = new ConcurrentHashMap<>();
    private static final Object NO_BOSS_FIELD = new Object();
    /**
     * Per entity class, either an Object[] of the display Field and its getBossbar Method, or the
     * sentinel when the class has no such accessor.
     */
    private static final Map<Class<?>, Object> customNpcBossbarAccessorCache = new ConcurrentHashMap<>();
    private static final Object NO_CUSTOM_NPC_BOSSBAR_ACCESSOR = new Object();
    private static int cleanupTickCounter = 0;
    private static int broadcastTickCounter = 0;
    /**
     * Last health seen per tracked entity; a stored value of 0 or less followed by positive
     * current health is read as a respawn, and the stored value feeds the lethal-hit estimates.
     */
    private static final Map<UUID, Float> lastEntityHP = new ConcurrentHashMap<>();
    /**
     * Tick at which a death summary was last sent per entity UUID; another send within 100 ticks
     * is suppressed, and entries older than 400 ticks are evicted every 200 ticks.
     */
    private static final Map<UUID, Long> recentDeathSummaryTicks = new ConcurrentHashMap<>();
    private static final long DEATH_SUMMARY_DEDUPE_TICKS = 100L;
    private static final long DEATH_SUMMARY_CACHE_TTL_TICKS = 400L;
    /**
     * Tick at which a death's loot was reserved per entity UUID, so a second drops event for the
     * same UUID is ignored until the entry ages past 1200 ticks.
     */
    private static final Map<UUID, Long> recentLootAllocations = new ConcurrentHashMap<>();
    private static final long LOOT_ALLOCATION_CACHE_TTL_TICKS = 1200L;
    /**
     * At 20 ticks per second this is the ten-second exclusive window named in the allocation log
     * message.
     */
    private static final int BOSS_LOOT_EXCLUSIVE_PICKUP_TICKS = 200;
    /**
     * Persistent-data key holding the game time at which a protected drop becomes free; because it
     * is stored on the item entity, onEntityJoinLevel can re-register the drop when it loads
     * again.
     */
    private static final String BOSS_LOOT_UNLOCK_TIME_TAG = "ValneVanBossLootUnlockGameTime";
    /**
     * Drops that are still exclusive to a winner, keyed by item-entity UUID and checked every
     * server tick by onServerTick.
     */
    private static final Map<UUID, ItemEntity> protectedBossDrops = new ConcurrentHashMap<>();

    /**
     * Result of candidate selection: primaryWinner owns the ground drops when inventory delivery
     * fails, and inventoryOrder is the order in which players are tried for inventory delivery.
     */
    private static final class LootCandidatePlan {
        private final ServerPlayer primaryWinner;
        private final List<ServerPlayer> inventoryOrder;

        private LootCandidatePlan(ServerPlayer primaryWinner, List<ServerPlayer> inventoryOrder) {
            this.primaryWinner = primaryWinner;
            this.inventoryOrder = inventoryOrder;
        }
    }

    /**
     * playerDamages and contributorDamages hold the same PlayerDamage instances, so one addition
     * updates both; contributorDamages lists everyone who counts for summaries and loot, and
     * playerDamages feeds the boss-bar list. The summary fields hold the entity's name and max HP,
     * so a death summary can still be sent after the entity is gone.
     */
    public static class DamageLedger {
        public final Map<UUID, PlayerDamage> playerDamages = new LinkedHashMap<>();
        public final Map<UUID, PlayerDamage> contributorDamages = new LinkedHashMap<>();
        public long lastUpdateTick;
        public final int entityId;
        /**
         * Zero or less means no summary is pending; markPendingDeathSummary stores at least 1, so
         * a pending summary is always positive.
         */
        public long pendingDeathSummaryTick = -1L;
        public UUID summaryEntityUUID;
        public String summaryEntityName;
        public float summaryMaxHP;
        public UUID entityUUID;
        /**
         * Set with |= in trackBossDamage, so once a boss bar has been seen for this ledger the
         * flag stays true even if the bar hides later.
         */
        public boolean bossBarTracked;
        /**
         * Also set with |=, so loot eligibility survives changes such as a hidden boss bar until
         * the ledger is removed.
         */
        public boolean lootEligible;

        public DamageLedger(int entityId) {
            this.entityId = entityId;
        }
    }

    /**
     * totalDamage accumulates effective damage, capped at the health the victim had;
     * lastDamageTick drives inactivity pruning and breaks ties when contributors are sorted.
     */
    public static class PlayerDamage {
        public final String playerName;
        public float totalDamage;
        public long lastDamageTick;

        public PlayerDamage(String name) {
            this.playerName = name;
        }
    }

    @SubscribeEvent
    public void onCriticalHit(CriticalHitEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;

        pendingCrits.put(event.getEntity().getUUID(), event.isCriticalHit());
    }

    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        // Stored for every living entity, whoever the attacker is, and clamped so negative health
        // is saved as 0.
        preDamageHealth.put(event.getEntity().getUUID(), Math.max(0.0f, event.getEntity().getHealth()));
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity damagedEntity = event.getEntity();
        // Removed before any early return, so entries do not pile up for hits that have no player
        // attacker.
        Float capturedPreHitHP = preDamageHealth.remove(damagedEntity.getUUID());

        if (event.getSource() == null) {
            return;
        }

        // Credits the hit to a player through owner, direct source, or a tamed or owned entity;
        // damage from anything else is ignored.
        ServerPlayer player = resolvePlayer(event.getSource().getEntity(), event.getSource().getDirectEntity());
        if (player == null) {
            return;
        }

        float damage = event.getNewDamage();

        if (damage <= 0.0f) {
            return;
        }

        // When no pre-hit value was stored, health is rebuilt from post-hit health plus damage,
        // capped at max; e.g. 5 health after a 12-damage hit on a 20-max mob gives min(20, 17) =
        // 17.
        float preHitHP = capturedPreHitHP != null
                ? capturedPreHitHP
                : Math.min(damagedEntity.getMaxHealth(), damagedEntity.getHealth() + damage);
        // Caps credited damage at the health the victim had, e.g. a 30-damage hit on a 12-health
        // mob credits 12; the raw 30 still goes into the packets.
        float effectiveDamage = Math.min(damage, Math.max(0.0f, preHitHP));

        UUID id = player.getUUID();
        // remove both reads and consumes the flag, so it applies only to this hit.
        Boolean critFlag = pendingCrits.remove(id);
        boolean isCrit = critFlag != null && critFlag;
        float critMultiplier = 0.0f;

        // A positive multiplier from the relic bridge marks the hit as a crit even without a
        // vanilla crit; exceptions from the bridge are swallowed so the packets below are still
        // sent.
        if (isSolsRelicLoaded() && DamageIndicatorConfig.isRelicCritIntegrationEnabled()) {
            try {
                float relicMult = RelicCritBridge.consumeCritMultiplier(id);
                if (relicMult > 0.0f) {
                    isCrit = true;
                    critMultiplier = relicMult;
                }
            } catch (Exception ignored) {}
        }

        int entityId = damagedEntity.getId();
        // The attacker's own packet carries raw and effective damage, the crit data, and the
        // victim's post-hit health (clamped at 0) and max health.
        DamageIndicatorNetwork.sendToPlayer(player, new DamageIndicatorPacket(damage, effectiveDamage, isCrit, entityId, critMultiplier, Math.max(0.0f, damagedEntity.getHealth()), damagedEntity.getMaxHealth()));

        // Global damage numbers visible to all tracking players
        if (tryReserveGlobalDamageBroadcast(damagedEntity)) {
            // Sent to every player tracking the victim, subject to the per-tick cap reserved
            // above.
            DamageIndicatorNetwork.sendToTracking(damagedEntity,
                new GlobalDamageNumberPacket(entityId, player.getId(), damage, isCrit, critMultiplier));
        }

        // Ledgers are fed when either feature is on, because loot allocation needs the damage
        // totals even with boss-bar display off.
        if (DamageIndicatorConfig.isBossDamageTrackingEnabled()
                || DamageIndicatorConfig.isBossLootAllocationEnabled()) {
            trackBossDamage(damagedEntity, player, effectiveDamage);
        }
    }

    /**
     * Returns false without a server; otherwise resets the shared count when the server tick
     * changes and grants at most 128 reservations in one tick.
     */
    private static boolean tryReserveGlobalDamageBroadcast(LivingEntity entity) {
        MinecraftServer server = entity.level().getServer();
        if (server == null) {
            return false;
        }

        long tick = server.getTickCount();
        if (tick != globalDamageBroadcastTick) {
            globalDamageBroadcastTick = tick;
            globalDamageBroadcastCount = 0;
        }
        if (globalDamageBroadcastCount >= MAX_GLOBAL_DAMAGE_BROADCASTS_PER_TICK) {
            return false;
        }
        globalDamageBroadcastCount++;
        return true;
    }

    /**
     * Resolution order is the source entity, then the direct entity, then the owner of the direct
     * entity, then the owner of the source entity; the first player found wins.
     */
    private static ServerPlayer resolvePlayer(Entity owner, Entity direct) {
        if (owner instanceof ServerPlayer) {
            return (ServerPlayer) owner;
        }

        if (direct instanceof ServerPlayer) {
            return (ServerPlayer) direct;
        }

        ServerPlayer fromTamed = traceOwner(direct);
        if (fromTamed != null) {
            return fromTamed;
        }

        return traceOwner(owner);
    }

    /**
     * Checks the vanilla tame owner first, then falls back to reflective owner methods for other
     * entity types.
     */
    private static ServerPlayer traceOwner(Entity entity) {
        if (entity == null) return null;

        if (entity instanceof TamableAnimal) {
            LivingEntity tameOwner = ((TamableAnimal) entity).getOwner();
            if (tameOwner instanceof ServerPlayer) {
                return (ServerPlayer) tameOwner;
            }
        }

        return traceOwnerViaMethods(entity);
    }

    /**
     * Sentinel for classes without the looked-up method; ConcurrentHashMap rejects null values, so
     * absence has to be stored as an object.
     */
    private static final Object NO_METHOD = new Object();

    private static final Map<Class<?>, Object> ownerMethodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> ownerUUIDMethodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> ownerIdMethodCache = new ConcurrentHashMap<>();

    /**
     * Looks up public no-argument methods getOwner, getOwnerUUID and getOwnerId, cached per class,
     * since getMethod finds only public methods. A getOwner result counts only if it is a
     * ServerPlayer. A UUID result is resolved only against players who are online, and failed
     * invocations fall through to the next method.
     */
    private static ServerPlayer traceOwnerViaMethods(Entity entity) {
        Class<?> clazz = entity.getClass();

        Object cachedOwner = ownerMethodCache.computeIfAbsent(clazz, type -> {
            try {
                return type.getMethod("getOwner");
            } catch (NoSuchMethodException ignored) {
                return NO_METHOD;
            }
        });

        if (cachedOwner != NO_METHOD) {
            try {
                Object ownerObj = ((Method) cachedOwner).invoke(entity);
                if (ownerObj instanceof ServerPlayer) {
                    return (ServerPlayer) ownerObj;
                }
            } catch (ReflectiveOperationException ignored) {}
        }

        UUID ownerId = null;

        Object cachedUUID = ownerUUIDMethodCache.computeIfAbsent(clazz, type -> {
            try {
                return type.getMethod("getOwnerUUID");
            } catch (NoSuchMethodException ignored) {
                return NO_METHOD;
            }
        });

        if (cachedUUID != NO_METHOD) {
            try {
                Object uuidObj = ((Method) cachedUUID).invoke(entity);
                if (uuidObj instanceof UUID) ownerId = (UUID) uuidObj;
            } catch (ReflectiveOperationException ignored) {}
        }

        // getOwnerId is tried only when getOwnerUUID is missing or returned no UUID.
        if (ownerId == null) {
            Object cachedId = ownerIdMethodCache.computeIfAbsent(clazz, type -> {
                try {
                    return type.getMethod("getOwnerId");
                } catch (NoSuchMethodException ignored) {
                    return NO_METHOD;
                }
            });

            if (cachedId != NO_METHOD) {
                try {
                    Object uuidObj = ((Method) cachedId).invoke(entity);
                    if (uuidObj instanceof UUID) ownerId = (UUID) uuidObj;
                } catch (ReflectiveOperationException ignored) {}
            }
        }

        // Level and server are checked before the lookup; an owner who is offline resolves to
        // null.
        if (ownerId != null && entity.level() != null && entity.level().getServer() != null) {
            return entity.level().getServer().getPlayerList().getPlayer(ownerId);
        }

        return null;
    }

    /**
     * Called from outside this class; only the crit flag is cleared, and damage ledgers keep the
     * player's totals.
     */
    public static void onPlayerDisconnect(UUID playerId) {
        pendingCrits.remove(playerId);
    }

    /**
     * Decides whether the entity is tracked, creates or reuses its ledger, detects respawns, adds
     * the attacker's damage, resends the boss-bar list, and handles lethal hits on entities with a
     * bossbar setting. The effective damage passed in is what gets credited.
     */
    private static void trackBossDamage(LivingEntity entity, ServerPlayer attacker, float damage) {
        ServerBossEvent bossInfo = findBossInfo(entity);
        boolean bossBarActive = isBossBarActive(entity, bossInfo);
        boolean lootEligible = isBossLootEntity(entity, bossBarActive);
        DamageLedger existingLedger = bossDamageLedgers.get(entity.getUUID());
        if (!lootEligible && existingLedger != null && existingLedger.lootEligible) {
            // Once a ledger is loot-eligible, it stays eligible for this entity.
            lootEligible = true;
        }

        // An entity that is neither boss-bar nor loot tracked loses any ledger and health record
        // it had.
        if (!bossBarActive && !lootEligible) {
            clearBossTracking(entity);
            return;
        }

        int entityId = entity.getId();
        UUID entityUUID = entity.getUUID();
        DamageLedger ledger = bossDamageLedgers.get(entityUUID);

        // A ledger without a UUID or with another UUID is replaced, so totals never mix between
        // entities.
        if (ledger == null || ledger.entityUUID == null || !ledger.entityUUID.equals(entity.getUUID())) {
            ledger = new DamageLedger(entityId);
            ledger.entityUUID = entity.getUUID();
            bossDamageLedgers.put(entityUUID, ledger);
        }

        // Sticky flags: a hit while the bar is hidden does not clear an earlier boss-bar or loot
        // flag.
        ledger.bossBarTracked |= bossBarActive;
        ledger.lootEligible |= lootEligible;
        float currentHP = entity.getHealth();
        float maxHP = entity.getMaxHealth();
        Float prevHP = lastEntityHP.get(entityUUID);

        // A respawn is checked only when there is an earlier health record and some contributor to
        // reset; prevHP of 0 or less followed by positive health counts as a respawn.
        if (maxHP > 0 && prevHP != null && !ledger.contributorDamages.isEmpty()) {
            boolean respawnDetected = prevHP <= 0.0f && currentHP > 0.0f;

            if (respawnDetected) {
                // Entities with a bossbar setting lose all totals on respawn; other entities keep
                // their totals and only drop a pending summary, and not even that while a death
                // animation runs.
                if (isCustomNpcEntity(entity)) {
                    ledger.playerDamages.clear();
                    ledger.contributorDamages.clear();
                    clearPendingDeathSummary(ledger);
                } else if (!isDeathAnimationInProgress(entity)) {
                    clearPendingDeathSummary(ledger);
                }
            }
        }

        UUID playerUUID = attacker.getUUID();
        // An existing contributor keeps its entry; playerDamages gets the same object back, which
        // restores a display entry that inactivity pruning removed.
        PlayerDamage pd = ledger.contributorDamages.computeIfAbsent(playerUUID, k -> new PlayerDamage(attacker.getGameProfile().name()));
        ledger.playerDamages.put(playerUUID, pd);
        pd.totalDamage += damage;

        // Ticks are stamped only when a server is reachable; without one, lastDamageTick stays 0
        // and inactivity pruning skips the contributor.
        if (entity.level() != null && entity.level().getServer() != null) {
            long tick = entity.level().getServer().getTickCount();
            ledger.lastUpdateTick = tick;
            pd.lastDamageTick = tick;
        }

        // Post-hit health, clamped at 0, becomes prevHP for the next hit and for the rebroadcast
        // pass.
        lastEntityHP.put(entityUUID, Math.max(0.0f, currentHP));

        // The boss-bar damage list is resent on each hit, not only on the 20-tick rebroadcast.
        if (bossBarActive && DamageIndicatorConfig.isBossDamageTrackingEnabled()) {
            Collection<ServerPlayer> viewers = bossInfo.getPlayers();
            sendBossDamageToViewers(entity, bossInfo, ledger, viewers);
        }

        // Lethal-hit test for entities with a bossbar setting: health at or below 0, or the
        // credited damage reaching prevHP (prevHP 8, damage 8 is lethal), or with no prevHP the
        // damage reaching max HP (max 50, damage 60 is lethal).
        boolean customNpcLethalHit = isCustomNpcEntity(entity) && (
            currentHP <= 0.0f
                    || (prevHP != null && prevHP > 0.0f && damage >= prevHP)
                    || (prevHP == null && maxHP > 0 && damage >= maxHP)
        );

        // The death summary goes out at once here, not from the rebroadcast pass.
        if (customNpcLethalHit && !ledger.contributorDamages.isEmpty()) {
            if (DamageIndicatorConfig.isBossDamageTrackingEnabled()) {
                markPendingDeathSummary(entity, ledger);
                sendCustomNpcDeathSummary(ledger);
            }
            // With loot allocation on, the ledger is kept so onLivingDrops can still rank
            // contributors.
            if (!DamageIndicatorConfig.isBossLootAllocationEnabled()) {
                clearBossTracking(entity);
            }
        }
    }

    /**
     * First searches the class and its superclasses for a field of type ServerBossEvent. Failing
     * that, it searches one level into user-type fields of those classes. The path found is cached
     * per class, and the method returns null when there is no path, the parent is null, or
     * reflection fails.
     */
    private static ServerBossEvent findBossInfo(LivingEntity entity) {
        Class<?> clazz = entity.getClass();

        Object cached = bossInfoFieldCache.computeIfAbsent(clazz, type -> {
            for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                for (Field f : cls.getDeclaredFields()) {
                    if (ServerBossEvent.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        return new Field[]{f};
                    }
                }
            }

            for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                for (Field parentField : cls.getDeclaredFields()) {
                    Class<?> fieldType = parentField.getType();

                    // Primitives, strings, arrays and JDK types are skipped, so the nested search
                    // only looks inside game or mod objects.
                    if (fieldType.isPrimitive() || fieldType == String.class || fieldType.isArray() || fieldType.getName().startsWith("java.")) {
                        continue;
                    }

                    for (Class<?> innerCls = fieldType; innerCls != null && innerCls != Object.class; innerCls = innerCls.getSuperclass()) {
                        for (Field childField : innerCls.getDeclaredFields()) {
                            if (ServerBossEvent.class.isAssignableFrom(childField.getType())) {
                                parentField.setAccessible(true);
                                childField.setAccessible(true);
                                return new Field[]{parentField, childField};
                            }
                        }
                    }
                }
            }

            return NO_BOSS_FIELD;
        });

        if (cached == NO_BOSS_FIELD) {
            return null;
        }

        try {
            Field[] fields = (Field[]) cached;
            // A one-element path reads the bar straight from the entity; a two-element path reads
            // the holder object first.
            if (fields.length == 1) {
                return (ServerBossEvent) fields[0].get(entity);
            }

            Object parent = fields[0].get(entity);
            if (parent == null) {
                return null;
            }

            return (ServerBossEvent) fields[1].get(parent);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A readable bossbar setting decides first: 0 or less means off, 1 means on even without a
     * visible bar, and any other value falls back to the bar's visibility. Entities without the
     * setting use visibility alone.
     */
    private static boolean isBossBarActive(LivingEntity entity, ServerBossEvent bossInfo) {
        Integer customNpcBossbar = getCustomNpcBossbarSetting(entity);
        if (customNpcBossbar != null) {
            if (customNpcBossbar <= 0) return false;
            if (customNpcBossbar == 1) return true;
            return bossInfo != null && bossInfo.isVisible();
        }

        return bossInfo != null && bossInfo.isVisible();
    }

    /**
     * Applies only to classes whose name starts with noppes.npcs., walking up to the first
     * declared field named display and taking public getBossbar from that field's declared type.
     * It returns the value as an int when it is a Number, otherwise null.
     */
    private static Integer getCustomNpcBossbarSetting(LivingEntity entity) {
        Class<?> clazz = entity.getClass();

        Object cached = customNpcBossbarAccessorCache.computeIfAbsent(clazz, type -> {
            if (!type.getName().startsWith("noppes.npcs.")) {
                return NO_CUSTOM_NPC_BOSSBAR_ACCESSOR;
            }

            for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                try {
                    Field displayField = cls.getDeclaredField("display");
                    displayField.setAccessible(true);
                    Method getBossbar = displayField.getType().getMethod("getBossbar");
                    return new Object[]{displayField, getBossbar};
                } catch (NoSuchFieldException ignored) {
                    // Keep walking the CustomNPC class hierarchy until display is found.
                } catch (NoSuchMethodException ignored) {
                    // If the first display field found has no getBossbar, the search stops and the
                    // class is cached as having no accessor.
                    return NO_CUSTOM_NPC_BOSSBAR_ACCESSOR;
                }
            }

            return NO_CUSTOM_NPC_BOSSBAR_ACCESSOR;
        });

        if (cached == NO_CUSTOM_NPC_BOSSBAR_ACCESSOR) {
            return null;
        }

        try {
            Object[] accessors = (Object[]) cached;
            Object display = ((Field) accessors[0]).get(entity);
            if (display == null) return null;

            Object value = ((Method) accessors[1]).invoke(display);
            return value instanceof Number ? ((Number) value).intValue() : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * An entity counts as a custom NPC only when its bossbar setting can be read, so a null
     * display also makes this false.
     */
    private static boolean isCustomNpcEntity(LivingEntity entity) {
        return getCustomNpcBossbarSetting(entity) != null;
    }

    /**
     * Removes only the ledger and health record; death-summary and loot reservation caches age out
     * on their own.
     */
    private static void clearBossTracking(LivingEntity entity) {
        bossDamageLedgers.remove(entity.getUUID());
        lastEntityHP.remove(entity.getUUID());
    }

    @SubscribeEvent
    public void onEntityDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        DamageLedger ledger = bossDamageLedgers.get(entity.getUUID());
        if (ledger == null || ledger.contributorDamages.isEmpty()) return;
        if (ledger.entityUUID == null || !ledger.entityUUID.equals(entity.getUUID())) return;

        // The sticky bossBarTracked flag lets a boss whose bar hid before death still count as a
        // boss here.
        boolean bossBarActive = ledger.bossBarTracked || isBossBarActive(entity, findBossInfo(entity));
        if (!bossBarActive && !ledger.lootEligible) return;

        if (bossBarActive && DamageIndicatorConfig.isBossDamageTrackingEnabled()) {
            markPendingDeathSummary(entity, ledger);
        }

        if (bossBarActive && DamageIndicatorConfig.isBossDamageTrackingEnabled() && isCustomNpcEntity(entity)) {
            sendCustomNpcDeathSummary(ledger);
            if (!DamageIndicatorConfig.isBossLootAllocationEnabled()) {
                clearBossTracking(entity);
            }
        }
    }

    /**
     * LOWEST priority lets every other listener change or cancel the drops before they are
     * allocated.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDrops(LivingDropsEvent event) {
        if (!DamageIndicatorConfig.isBossLootAllocationEnabled() || event.isCanceled()) return;
        if (event.getDrops() == null || event.getDrops().isEmpty()) return;

        LivingEntity entity = event.getEntity();
        DamageLedger ledger = bossDamageLedgers.get(entity.getUUID());
        if (ledger == null || ledger.entityUUID == null || !ledger.entityUUID.equals(entity.getUUID())
                || !ledger.lootEligible || ledger.contributorDamages.isEmpty()) return;

        MinecraftServer server = entity.level().getServer();
        if (server == null) return;

        long tick = server.getTickCount();
        // Reserve this death so its loot is allocated only once.
        if (recentLootAllocations.putIfAbsent(entity.getUUID(), tick) != null) return;

        // Without a valid plan the reservation is released, so a later drops event for the same
        // UUID can still allocate.
        LootCandidatePlan plan = selectLootCandidates(entity, ledger, server);
        if (plan == null) {
            recentLootAllocations.remove(entity.getUUID());
            return;
        }

        ServerPlayer inventoryRecipient = null;
        // Probe capacity first, then insert the whole bundle into the first
        // candidate that can hold it.
        if (DamageIndicatorConfig.shouldDeliverBossLootToInventory()) {
            // Candidates are tried in the order BossLootPolicy returned; the first one that is
            // alive and takes the whole bundle gets it.
            for (ServerPlayer candidate : plan.inventoryOrder) {
                // The simulation runs first so most failures never touch the real inventory;
                // insertEntireDropBundle still rolls back if the real insert leaves a remainder.
                if (candidate.isAlive()
                        && canFitEntireDropBundle(candidate, event.getDrops())
                        && insertEntireDropBundle(candidate, event.getDrops())) {
                    inventoryRecipient = candidate;
                    break;
                }
            }
        }

        int allocatedEntities;
        // Drops are counted before removal; removing them from the event collection keeps them
        // from spawning in the world, since they are now in the recipient's inventory.
        if (inventoryRecipient != null) {
            allocatedEntities = countNonEmptyDrops(event.getDrops());
            removeTransferredDrops(event.getDrops());
        } else {
            // With no inventory recipient, every drop stays on the ground but is reserved for the
            // primary winner.
            allocatedEntities = protectGroundDrops(event.getDrops(), plan.primaryWinner);
        }

        // The reported recipient is the inventory recipient or, failing that, the primary winner.
        ValneVan.LOGGER.debug(
                "Boss loot allocation: {} drop entities from {} ({}) assigned to {} using {} ({})",
                allocatedEntities,
                entity.getName().getString(),
                getEntityTypeId(entity),
                (inventoryRecipient != null ? inventoryRecipient : plan.primaryWinner).getGameProfile().name(),
                DamageIndicatorConfig.getBossLootSelectionMode(),
                inventoryRecipient != null ? "inventory" : "ground, exclusive for 10 seconds");
    }

    /**
     * Ranks contributors, sums their finite positive damage, filters candidates by rank limit,
     * minimum damage, minimum share, presence and distance, then lets BossLootPolicy pick an
     * index. Example: totals 600, 300 and 100 give 1000; with a 15 percent minimum share the third
     * player (10 percent) is skipped.
     */
    private static LootCandidatePlan selectLootCandidates(LivingEntity entity,
                                                          DamageLedger ledger,
                                                          MinecraftServer server) {
        List<Map.Entry<UUID, PlayerDamage>> ranked = getSortedContributors(ledger.contributorDamages);
        if (ranked.isEmpty()) return null;

        double totalDamage = 0.0D;
        for (Map.Entry<UUID, PlayerDamage> entry : ranked) {
            float damage = entry.getValue().totalDamage;
            if (Float.isFinite(damage) && damage > 0.0f) {
                totalDamage += damage;
            }
        }
        // A total of zero, or one that is not finite, means no share can be computed, so no one is
        // chosen.
        if (totalDamage <= 0.0D || !Double.isFinite(totalDamage)) return null;

        // HIGHEST_DAMAGE considers every ranked contributor; any other mode is limited to the
        // configured top ranks.
        int rankLimit = DamageIndicatorConfig.getBossLootSelectionMode()
                == DamageIndicatorConfig.BossLootSelectionMode.HIGHEST_DAMAGE
                ? ranked.size()
                : Math.min(ranked.size(), DamageIndicatorConfig.getBossLootEligibleTopRanks());
        double minimumDamage = DamageIndicatorConfig.getBossLootMinimumDamage();
        double minimumShare = DamageIndicatorConfig.getBossLootMinimumSharePercent();
        double maxDistance = DamageIndicatorConfig.getBossLootMaxWinnerDistance();
        // Squared to compare with distanceToSqr without a square root, e.g. 32 blocks gives 1024;
        // a max distance of 0 or less turns the check off.
        double maxDistanceSqr = maxDistance * maxDistance;

        List<Map.Entry<UUID, PlayerDamage>> candidates = new ArrayList<>();
        List<ServerPlayer> candidatePlayers = new ArrayList<>();
        for (int i = 0; i < rankLimit; i++) {
            Map.Entry<UUID, PlayerDamage> entry = ranked.get(i);
            double damage = entry.getValue().totalDamage;
            // Contributors under the damage floor are skipped; a minimum share of 0 or less turns
            // the share check off.
            if (!Double.isFinite(damage) || damage < minimumDamage
                    || (minimumShare > 0.0D && damage * 100.0D / totalDamage < minimumShare)) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A candidate must be online and in the same level as the dead entity.
            if (player == null || player.level() != entity.level()
                    || (maxDistance > 0.0D && player.distanceToSqr(entity) > maxDistanceSqr)) {
                continue;
            }

            candidates.add(entry);
            candidatePlayers.add(player);
        }
        if (candidates.isEmpty()) return null;

        DamageIndicatorConfig.BossLootSelectionMode mode = DamageIndicatorConfig.getBossLootSelectionMode();
        List<Float> candidateDamages = new ArrayList<>();
        for (Map.Entry<UUID, PlayerDamage> candidate : candidates) {
            candidateDamages.add(candidate.getValue().totalDamage);
        }
        // Selection gets the mode name, the candidates' damages in rank order, and one random
        // number in [0, 1).
        int selectedIndex = BossLootPolicy.selectIndex(
                mode.name(),
                candidateDamages,
                ThreadLocalRandom.current().nextDouble());
        // An index outside the candidate list is treated as no choice.
        if (selectedIndex < 0 || selectedIndex >= candidatePlayers.size()) return null;
        List<ServerPlayer> inventoryOrder = new ArrayList<>();
        // fallbackOrder supplies the candidate indexes, starting from the selected one, in the
        // order inventory delivery tries them.
        for (int index : BossLootPolicy.fallbackOrder(selectedIndex, candidatePlayers.size())) {
            inventoryOrder.add(candidatePlayers.get(index));
        }
        return new LootCandidatePlan(candidatePlayers.get(selectedIndex), inventoryOrder);
    }

    /**
     * Copies the main and offhand stacks and inserts each drop into the copies in turn, so space
     * used by earlier drops is not free for later ones; null or empty drops are skipped.
     */
    private static boolean canFitEntireDropBundle(ServerPlayer player, Collection<ItemEntity> drops) {
        List<ItemStack> simulatedMain = new ArrayList<>(player.getInventory().getNonEquipmentItems().size());
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            simulatedMain.add(stack.copy());
        }
        ItemStack simulatedOffhand = player.getInventory().getItem(Inventory.SLOT_OFFHAND).copy();

        for (ItemEntity itemEntity : drops) {
            if (itemEntity == null) continue;
            ItemStack source = itemEntity.getItem();
            if (source.isEmpty()) continue;
            if (!simulateInventoryInsert(simulatedMain, simulatedOffhand, source, player.getInventory().getMaxStackSize(source))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tops up the offhand first, then matching main stacks, then fills empty slots. Example: 40
     * arrows with a limit of 64 and one stack of 50 move 14 into that stack and 26 into an empty
     * slot. It returns true once nothing remains.
     */
    private static boolean simulateInventoryInsert(List<ItemStack> main, ItemStack offhand,
                                                   ItemStack source, int inventoryStackLimit) {
        int remaining = source.getCount();
        if (canStackInventoryItems(offhand, source)) {
            // Capacity can go negative for an over-limit stack, so it is clamped at 0 before
            // moving items.
            int capacity = Math.min(offhand.getMaxStackSize(), inventoryStackLimit) - offhand.getCount();
            int moved = Math.min(Math.max(0, capacity), remaining);
            offhand.grow(moved);
            remaining -= moved;
        }
        for (ItemStack existing : main) {
            if (remaining <= 0) return true;
            if (!canStackInventoryItems(existing, source)) continue;
            int capacity = Math.min(existing.getMaxStackSize(), inventoryStackLimit) - existing.getCount();
            int moved = Math.min(Math.max(0, capacity), remaining);
            existing.grow(moved);
            remaining -= moved;
        }
        for (int i = 0; i < main.size() && remaining > 0; i++) {
            if (!main.get(i).isEmpty()) continue;
            ItemStack placed = source.copy();
            // New stacks are capped at the lower of the item's max stack size and the inventory's
            // limit.
            int moved = Math.min(remaining, Math.min(source.getMaxStackSize(), inventoryStackLimit));
            placed.setCount(moved);
            main.set(i, placed);
            remaining -= moved;
        }
        return remaining <= 0;
    }

    /**
     * Empty slots are excluded here because the empty-slot pass handles them.
     */
    private static boolean canStackInventoryItems(ItemStack existing, ItemStack source) {
        return !existing.isEmpty()
                && ItemStack.isSameItemSameComponents(existing, source)
                && existing.isStackable();
    }

    /**
     * All-or-nothing insert: main and offhand are snapshotted, and if any drop leaves a remainder
     * or the insert throws, the snapshot is restored and false is returned.
     */
    private static boolean insertEntireDropBundle(ServerPlayer player, Collection<ItemEntity> drops) {
        List<ItemStack> mainSnapshot = new ArrayList<>(player.getInventory().getNonEquipmentItems().size());
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            mainSnapshot.add(stack.copy());
        }
        ItemStack offhandSnapshot = player.getInventory().getItem(Inventory.SLOT_OFFHAND).copy();
        try {
            for (ItemEntity itemEntity : drops) {
                if (itemEntity == null || itemEntity.getItem().isEmpty()) continue;
                // Copies are inserted so the drop entities keep their stacks, which the ground
                // path can still use if the insert is rolled back.
                ItemStack toInsert = itemEntity.getItem().copy();
                player.getInventory().add(toInsert);
                if (!toInsert.isEmpty()) {
                    restoreInventory(player, mainSnapshot, offhandSnapshot);
                    return false;
                }
            }
            // Marks the inventory changed and syncs the open menu so the client sees the new
            // items.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return true;
        } catch (RuntimeException exception) {
            restoreInventory(player, mainSnapshot, offhandSnapshot);
            ValneVan.LOGGER.error(
                    "Failed to insert an atomic boss-loot bundle into {}; trying the next eligible player",
                    player.getUUID(), exception);
            return false;
        }
    }

    /**
     * Writes the snapshot back by slot index from 0 and restores the offhand separately, then
     * syncs the menu.
     */
    private static void restoreInventory(ServerPlayer player, List<ItemStack> mainSnapshot, ItemStack offhandSnapshot) {
        for (int i = 0; i < mainSnapshot.size(); i++) {
            player.getInventory().setItem(i, mainSnapshot.get(i).copy());
        }
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, offhandSnapshot.copy());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    private static int countNonEmptyDrops(Collection<ItemEntity> drops) {
        int count = 0;
        for (ItemEntity itemEntity : drops) {
            if (itemEntity != null && !itemEntity.getItem().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes only non-empty drops, matching what countNonEmptyDrops counted and what was
     * inserted.
     */
    private static void removeTransferredDrops(Collection<ItemEntity> drops) {
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity itemEntity = iterator.next();
            if (itemEntity == null || itemEntity.getItem().isEmpty()) continue;
            iterator.remove();
        }
    }

    /**
     * Targets each drop at the winner, extends its lifetime, and stores an unlock time 200 ticks
     * ahead, e.g. game time 5000 unlocks at 5200. Each drop is registered for the per-tick unlock
     * check.
     */
    private static int protectGroundDrops(Collection<ItemEntity> drops, ServerPlayer primaryWinner) {
        int protectedCount = 0;
        long unlockGameTime = primaryWinner.level().getGameTime() + BOSS_LOOT_EXCLUSIVE_PICKUP_TICKS;
        for (ItemEntity itemEntity : drops) {
            if (itemEntity == null || itemEntity.getItem().isEmpty()) continue;
            itemEntity.setTarget(primaryWinner.getUUID());
            itemEntity.setExtendedLifetime();
            itemEntity.setPickUpDelay(10);
            itemEntity.getPersistentData().putLong(BOSS_LOOT_UNLOCK_TIME_TAG, unlockGameTime);
            protectedBossDrops.put(itemEntity.getUUID(), itemEntity);
            protectedCount++;
        }
        return protectedCount;
    }

    /**
     * Exclusion rules win over everything; a boss bar or an elite rule makes an entity eligible;
     * otherwise BossLootPolicy judges eligibility by max health, and players are never eligible
     * that way.
     */
    private static boolean isBossLootEntity(LivingEntity entity, boolean bossBarActive) {
        if (!DamageIndicatorConfig.isBossLootAllocationEnabled()) return false;

        String entityId = getEntityTypeId(entity);
        if (matchesAnyRule(entityId, DamageIndicatorConfig.getExcludedEliteEntityRules())) {
            return false;
        }
        if (bossBarActive || matchesAnyRule(entityId, DamageIndicatorConfig.getEliteEntityRules())) {
            return true;
        }

        return !(entity instanceof Player)
                && BossLootPolicy.isHealthFallbackEligible(
                        entityId,
                        entity.getMaxHealth(),
                        DamageIndicatorConfig.getEliteMinimumMaxHealth());
    }

    /**
     * Lowercased so rule matching ignores case; entity types with no registry key map to
     * minecraft:unknown.
     */
    private static String getEntityTypeId(LivingEntity entity) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null ? id.toString().toLowerCase(Locale.ROOT) : "minecraft:unknown";
    }

    private static boolean matchesAnyRule(String value, List<? extends String> rules) {
        if (rules == null || rules.isEmpty()) return false;
        for (String rule : rules) {
            // Each rule is trimmed and lowercased before matching; null rules are skipped.
            if (rule != null && BossLootPolicy.wildcardMatches(value, rule.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the summary data now so it survives removal of the entity; the tick is raised to at
     * least 1 because 0 or less means nothing is pending.
     */
    private static void markPendingDeathSummary(LivingEntity entity, DamageLedger ledger) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        long currentTick = server != null ? server.getTickCount() : 0L;
        ledger.pendingDeathSummaryTick = currentTick > 0 ? currentTick : 1L;
        ledger.summaryEntityUUID = entity.getUUID();
        ledger.summaryEntityName = entity.getName().getString();
        ledger.summaryMaxHP = getDamageProgressMaxHealth(entity);
    }

    private static float getDamageProgressMaxHealth(LivingEntity entity) {
        // Max HP for the summary comes from BossLayerMetadata, which reads the bar, the entity and
        // its current health.
        BossLayerMetadata layers = BossLayerMetadata.read(findBossInfo(entity), entity, entity.getHealth());
        return layers.getDamageProgressMaxHealth(entity.getMaxHealth());
    }

    private static void sendDeathSummaryToContributors(LivingEntity entity, DamageLedger ledger) {
        sendDeathSummaryToContributors(
            entity.getId(),
            entity.getUUID(),
            entity.getName().getString(),
            getDamageProgressMaxHealth(entity),
            ledger
        );
    }

    /**
     * Sends using the stored summary data, not the live entity, and does nothing unless a summary
     * is pending.
     */
    private static void sendPendingDeathSummary(DamageLedger ledger) {
        if (ledger.pendingDeathSummaryTick <= 0L || ledger.summaryEntityUUID == null) {
            return;
        }

        sendDeathSummaryToContributors(
            ledger.entityId,
            ledger.summaryEntityUUID,
            ledger.summaryEntityName != null ? ledger.summaryEntityName : "Unknown",
            ledger.summaryMaxHP,
            ledger
        );
    }

    private static void sendCustomNpcDeathSummary(DamageLedger ledger) {
        if (ledger.summaryEntityUUID == null) return;

        // Only a summary sent before this death (a respawned NPC's earlier one) is forgotten, so each death is sent once.
        recentDeathSummaryTicks.computeIfPresent(ledger.summaryEntityUUID,
                (uuid, sentTick) -> sentTick < ledger.pendingDeathSummaryTick ? null : sentTick);
        // Goes through the 100-tick check in sendDeathSummaryToContributors after the earlier
        // summary was cleared above.
        sendPendingDeathSummary(ledger);
    }

    /**
     * Resets every summary field so the pending check on the tick field fails and no stale name or
     * max HP is reused.
     */
    private static void clearPendingDeathSummary(DamageLedger ledger) {
        ledger.pendingDeathSummaryTick = -1L;
        ledger.summaryEntityUUID = null;
        ledger.summaryEntityName = null;
        ledger.summaryMaxHP = 0.0f;
    }

    /**
     * Suppressed when a summary for the same entity UUID was sent within 100 ticks, e.g. last sent
     * at 1000: a send at 1100 is skipped and one at 1101 goes out. The send tick is recorded
     * before the packets go out.
     */
    private static void sendDeathSummaryToContributors(int entityId, UUID entityUUID, String entityName,
                                                        float maxHP, DamageLedger ledger) {
        if (ledger.contributorDamages.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long currentTick = server.getTickCount();
        Long lastSentTick = recentDeathSummaryTicks.get(entityUUID);
        if (lastSentTick != null && currentTick - lastSentTick <= DEATH_SUMMARY_DEDUPE_TICKS) {
            return;
        }
        recentDeathSummaryTicks.put(entityUUID, currentTick);

        // Every contributor's damage counts toward the total, and the packet carries the top five;
        // each online contributor also gets their own rank and damage.
        List<Map.Entry<UUID, PlayerDamage>> sorted = getSortedContributors(ledger.contributorDamages);
        float totalDamage = 0.0f;
        for (Map.Entry<UUID, PlayerDamage> entry : sorted) {
            totalDamage += entry.getValue().totalDamage;
        }

        List<BossDeathSummaryPacket.RankedPlayer> topRanks = new ArrayList<>();
        int rank = 1;
        for (Map.Entry<UUID, PlayerDamage> entry : sorted) {
            if (rank > 5) break;
            topRanks.add(new BossDeathSummaryPacket.RankedPlayer(
                entry.getValue().playerName,
                entry.getValue().totalDamage,
                rank
            ));
            rank++;
        }

        for (Map.Entry<UUID, PlayerDamage> contributor : sorted) {
            ServerPlayer player = server.getPlayerList().getPlayer(contributor.getKey());
            // Contributors who are offline are skipped; their damage still counts in the total and
            // ranks.
            if (player == null) continue;

            // Rank is this contributor's 1-based position in the same sorted list used for the top
            // five.
            int vRank = 0;
            float vDmg = 0.0f;
            int pos = 1;
            for (Map.Entry<UUID, PlayerDamage> entry : sorted) {
                if (entry.getKey().equals(contributor.getKey())) {
                    vRank = pos;
                    vDmg = entry.getValue().totalDamage;
                    break;
                }
                pos++;
            }

            BossDeathSummaryPacket packet = new BossDeathSummaryPacket(
                entityName, entityId, maxHP, totalDamage, topRanks, vRank, vDmg
            );

            try {
                // A failed send to one player is ignored so the others still get their summary.
                DamageIndicatorNetwork.sendToPlayer(player, packet);
            } catch (Exception ignored) {
            }
        }
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity itemEntity)
                || !itemEntity.getPersistentData().contains(BOSS_LOOT_UNLOCK_TIME_TAG)) return;

        unlockGroundDropIfDue(itemEntity);
        if (itemEntity.getPersistentData().contains(BOSS_LOOT_UNLOCK_TIME_TAG)) {
            protectedBossDrops.put(itemEntity.getUUID(), itemEntity);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Drops no longer alive, and drops that unlocked this tick, leave the protection map.
        protectedBossDrops.entrySet().removeIf(entry -> {
            ItemEntity item = entry.getValue();
            if (item == null || !item.isAlive()) return true;
            unlockGroundDropIfDue(item);
            return !item.getPersistentData().contains(BOSS_LOOT_UNLOCK_TIME_TAG);
        });

        // With both features off, all ledgers and health records are dropped every tick.
        if (!DamageIndicatorConfig.isBossDamageTrackingEnabled()
                && !DamageIndicatorConfig.isBossLootAllocationEnabled()) {
            bossDamageLedgers.clear();
            lastEntityHP.clear();
        }

        // Boss-bar lists are resent every 20 ticks, in addition to the resend on each hit.
        broadcastTickCounter++;
        if (broadcastTickCounter >= 20) {
            broadcastTickCounter = 0;
            rebroadcastActiveBossDamage();
        }

        // Everything below runs once every 200 ticks.
        cleanupTickCounter++;
        if (cleanupTickCounter < 200) return;

        cleanupTickCounter = 0;
        long now = ServerLifecycleHooks.getCurrentServer() != null ? ServerLifecycleHooks.getCurrentServer().getTickCount() : 0L;
        // Cache ages are measured only once a server tick count above 0 is available.
        if (now > 0) {
            recentDeathSummaryTicks.entrySet().removeIf(e ->
                (now - e.getValue()) > DEATH_SUMMARY_CACHE_TTL_TICKS);
            recentLootAllocations.entrySet().removeIf(e ->
                (now - e.getValue()) > LOOT_ALLOCATION_CACHE_TTL_TICKS);
        }
        // Health records for entities that no longer have a ledger are dropped.
        lastEntityHP.entrySet().removeIf(e -> !bossDamageLedgers.containsKey(e.getKey()));
    }

    /**
     * A stored value that cannot be read becomes Long.MIN_VALUE, which counts as already due;
     * unlocking clears the target and removes the tag, and that removal ends tracking in
     * onServerTick.
     */
    private static void unlockGroundDropIfDue(ItemEntity itemEntity) {
        if (!itemEntity.getPersistentData().contains(BOSS_LOOT_UNLOCK_TIME_TAG)) return;
        long unlockGameTime = itemEntity.getPersistentData().getLong(BOSS_LOOT_UNLOCK_TIME_TAG)
                .orElse(Long.MIN_VALUE);
        if (itemEntity.level().getGameTime() < unlockGameTime) return;

        itemEntity.setTarget(null);
        itemEntity.getPersistentData().remove(BOSS_LOOT_UNLOCK_TIME_TAG);
    }

    /**
     * For each ledger it finds the entity in any loaded level, sends due summaries for entities
     * that are gone, prunes inactive contributors, stamps summaries for dying bosses, handles
     * respawns, and resends the boss-bar list to viewers.
     */
    private void rebroadcastActiveBossDamage() {
        if (!DamageIndicatorConfig.isBossDamageTrackingEnabled()
                && !DamageIndicatorConfig.isBossLootAllocationEnabled()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long currentTick = server.getTickCount();
        long inactivityTimeout = DamageIndicatorConfig.getBossDamageInactivityTimeoutTicks();
        Iterator<Map.Entry<UUID, DamageLedger>> it = bossDamageLedgers.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, DamageLedger> entry = it.next();
            UUID entityUUID = entry.getKey();
            DamageLedger ledger = entry.getValue();
            int entityId = ledger.entityId;

            LivingEntity entity = null;
            for (ServerLevel world : server.getAllLevels()) {
                Entity found = world.getEntity(entityUUID);
                if (found instanceof LivingEntity) {
                    entity = (LivingEntity) found;
                    break;
                }
            }

            // The entity is not loaded in any level: a due summary is sent from the stored data,
            // then the ledger and its health record are dropped.
            if (entity == null) {
                if (ledger.pendingDeathSummaryTick > 0L && currentTick >= ledger.pendingDeathSummaryTick
                        && ledger.summaryEntityUUID != null && !ledger.contributorDamages.isEmpty()) {
                    sendDeathSummaryToContributors(
                        entityId,
                        ledger.summaryEntityUUID,
                        ledger.summaryEntityName != null ? ledger.summaryEntityName : "Unknown",
                        ledger.summaryMaxHP,
                        ledger
                    );
                }
                it.remove();
                lastEntityHP.remove(entityUUID);
                continue;
            }
            if (ledger.entityUUID != null && !ledger.entityUUID.equals(entity.getUUID())) {
                it.remove();
                lastEntityHP.remove(entityUUID);
                continue;
            }

            // Ledgers kept only for loot get inactivity pruning and health updates but no packets.
            if (!ledger.bossBarTracked) {
                if (inactivityTimeout > 0L && ledger.pendingDeathSummaryTick <= 0L) {
                    Iterator<Map.Entry<UUID, PlayerDamage>> inactiveIt =
                            ledger.contributorDamages.entrySet().iterator();
                    while (inactiveIt.hasNext()) {
                        Map.Entry<UUID, PlayerDamage> contributor = inactiveIt.next();
                        // A lastDamageTick of 0 means never stamped and is never pruned;
                        // otherwise, with a timeout of 600, a last hit at 1000 is pruned at tick
                        // 1700 (700 > 600).
                        if (contributor.getValue().lastDamageTick > 0L
                                && currentTick - contributor.getValue().lastDamageTick > inactivityTimeout) {
                            inactiveIt.remove();
                            ledger.playerDamages.remove(contributor.getKey());
                        }
                    }
                }
                lastEntityHP.put(entityUUID, entity.getHealth() <= 0.0f ? 0.0f : entity.getHealth());
                continue;
            }
            // With display off, a boss-bar ledger is kept for loot and only its health record is
            // updated.
            if (!DamageIndicatorConfig.isBossDamageTrackingEnabled()) {
                lastEntityHP.put(entityUUID, entity.getHealth() <= 0.0f ? 0.0f : entity.getHealth());
                continue;
            }

            // A bar that is no longer active ends tracking, unless a pending summary's entity is
            // dead or still dying.
            ServerBossEvent bossInfo = findBossInfo(entity);
            if (!isBossBarActive(entity, bossInfo)) {
                // Keep the ledger while the entity of a pending death summary is dead
                // or still in its death animation.
                if (ledger.pendingDeathSummaryTick > 0L
                        && (entity.getHealth() <= 0.0f || isDeathAnimationInProgress(entity))) {
                    continue;
                }
                it.remove();
                lastEntityHP.remove(entityUUID);
                continue;
            }

            float currentHP = entity.getHealth();
            Float prevHP = lastEntityHP.get(entityUUID);
            boolean customNpc = isCustomNpcEntity(entity);
            boolean deathAnimation = isDeathAnimationInProgress(entity);
            // A stored health of 0 or less suggests the last hit was lethal even if the current
            // reading is still positive.
            boolean estimatedLethalHit = prevHP != null && prevHP <= 0.0f;

            // Stamps a death summary once when the boss is dead, or dying after an estimated
            // lethal hit, and has contributors.
            if ((currentHP <= 0.0f || (estimatedLethalHit && deathAnimation))
                    && ledger.pendingDeathSummaryTick <= 0L
                    && !ledger.contributorDamages.isEmpty()) {
                markPendingDeathSummary(entity, ledger);
            }

            // Pruning pauses while a summary is pending so the final ranking keeps every
            // contributor.
            if (inactivityTimeout > 0L && ledger.pendingDeathSummaryTick <= 0L) {
                Iterator<Map.Entry<UUID, PlayerDamage>> inactiveIt = ledger.contributorDamages.entrySet().iterator();
                while (inactiveIt.hasNext()) {
                    Map.Entry<UUID, PlayerDamage> damageEntry = inactiveIt.next();
                    PlayerDamage pd = damageEntry.getValue();
                    if (pd.lastDamageTick > 0L && currentTick - pd.lastDamageTick > inactivityTimeout) {
                        inactiveIt.remove();
                        ledger.playerDamages.remove(damageEntry.getKey());
                    }
                }
                // Also removes display entries whose contributor entry is gone.
                ledger.playerDamages.keySet().retainAll(ledger.contributorDamages.keySet());
            }

            // A dead boss gets a final list update; entities with a bossbar setting send their
            // summary and drop the ledger, while others keep it with health 0 until they are gone.
            if (currentHP <= 0.0f) {
                Collection<ServerPlayer> viewers = bossInfo.getPlayers();
                if (!viewers.isEmpty()) {
                    sendBossDamageToViewers(entity, bossInfo, ledger, viewers);
                }

                if (customNpc) {
                    sendCustomNpcDeathSummary(ledger);
                    it.remove();
                    lastEntityHP.remove(entityUUID);
                    continue;
                }

                lastEntityHP.put(entityUUID, 0.0f);
                continue;
            }

            // While a death animation runs after a summary is stamped, viewers keep getting the
            // list and the stored health stays 0.
            if (ledger.pendingDeathSummaryTick > 0L && deathAnimation) {
                Collection<ServerPlayer> viewers = bossInfo.getPlayers();
                if (!viewers.isEmpty()) {
                    sendBossDamageToViewers(entity, bossInfo, ledger, viewers);
                }
                lastEntityHP.put(entityUUID, 0.0f);
                continue;
            }

            // Stored health at or below 0 and positive current health is taken as a respawn.
            boolean shouldClear = prevHP != null && prevHP <= 0.0f && currentHP > 0.0f;

            if (shouldClear && !ledger.contributorDamages.isEmpty()) {
                // Entities with a bossbar setting lose all totals, viewers get the now-empty list,
                // and the ledger is dropped; other entities keep their totals and only cancel the
                // pending summary.
                if (customNpc) {
                    ledger.playerDamages.clear();
                    ledger.contributorDamages.clear();
                    clearPendingDeathSummary(ledger);

                    lastEntityHP.put(entityUUID, currentHP);

                    Collection<ServerPlayer> viewers = bossInfo.getPlayers();
                    if (!viewers.isEmpty()) {
                        sendBossDamageToViewers(entity, bossInfo, ledger, viewers);
                    }
                    it.remove();
                    lastEntityHP.remove(entityUUID);
                    continue;
                } else {
                    clearPendingDeathSummary(ledger);
                }
            }

            // A boss that is alive and not in a death animation cancels a pending summary, so a
            // summary stamped for a hit that turned out not to be lethal is not sent later.
            if (ledger.pendingDeathSummaryTick > 0L && !deathAnimation) {
                clearPendingDeathSummary(ledger);
            }

            lastEntityHP.put(entityUUID, currentHP);

            Collection<ServerPlayer> viewers = bossInfo.getPlayers();
            if (viewers.isEmpty()) continue;
            sendBossDamageToViewers(entity, bossInfo, ledger, viewers);
        }
    }

    /**
     * Reads the deathTime or dragonDeathTime int fields by reflection; a missing field reads as 0,
     * so entities without them never count as dying.
     */
    private static boolean isDeathAnimationInProgress(LivingEntity entity) {
        return getIntField(entity, "deathTime") > 0 || getIntField(entity, "dragonDeathTime") > 0;
    }

    /**
     * Walks up from the runtime class to the first declaration of the field; nothing is cached, so
     * each call repeats the walk. It returns 0 when the field is missing or cannot be accessed.
     */
    private static int getIntField(Object target, String fieldName) {
        Class<?> cls = target.getClass();
        while (cls != null && cls != Object.class) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.getInt(target);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            } catch (IllegalAccessException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Each viewer gets the first maxEntries contributors by name plus their own rank in the full
     * list; a viewer below the cutoff is appended with viewerAppended set. Example: with 5 entries
     * and a viewer ranked 8, the packet has 6 rows and rank 8.
     */
    private static void sendBossDamageToViewers(LivingEntity entity, ServerBossEvent bossInfo,
                                                 DamageLedger ledger,
                                                 Collection<ServerPlayer> viewers) {
        List<Map.Entry<UUID, PlayerDamage>> sorted = getSortedContributors(ledger.playerDamages);
        int maxEntries = DamageIndicatorConfig.getBossDamageMaxEntries();
        int entityId = entity.getId();

        for (ServerPlayer viewer : viewers) {
            UUID viewerUUID = viewer.getUUID();
            String viewerName = viewer.getGameProfile().name();
            // Keyed by player name in rank order, so two contributors with the same name share one
            // row.
            Map<String, Float> damageMap = new LinkedHashMap<>();
            int count = 0;
            boolean viewerIncluded = false;
            boolean viewerAppended = false;
            int viewerRank = 0;
            int rank = 1;

            for (Map.Entry<UUID, PlayerDamage> sortedEntry : sorted) {
                if (sortedEntry.getKey().equals(viewerUUID)) {
                    viewerRank = rank;
                }
                if (count < maxEntries) {
                    damageMap.put(sortedEntry.getValue().playerName, sortedEntry.getValue().totalDamage);
                    if (sortedEntry.getKey().equals(viewerUUID)) {
                        viewerIncluded = true;
                    }
                    count++;
                }
                rank++;
            }
            if (!viewerIncluded && viewerRank > 0) {
                PlayerDamage viewerPD = ledger.playerDamages.get(viewerUUID);
                if (viewerPD != null) {
                    damageMap.put(viewerPD.playerName, viewerPD.totalDamage);
                    viewerAppended = true;
                }
            }

            // In a debug mode the real list is replaced with placeholder rows scaled from max HP,
            // e.g. max 1000 gives 250, 200, 150, 100 and 80 followed by the viewer. The viewer's
            // own damage is kept when they have any.
            int debugMode = SolsDICommand.getDebugMode(viewerUUID);
            if (debugMode != SolsDICommand.DEBUG_OFF) {
                float maxHP = entity.getMaxHealth();
                PlayerDamage viewerPD = ledger.playerDamages.get(viewerUUID);
                float myRealDmg = (viewerPD != null) ? viewerPD.totalDamage : maxHP * 0.02f;

                damageMap = new LinkedHashMap<>();

                if (debugMode == SolsDICommand.DEBUG_IN_TOP5) {
                    damageMap.put(viewerName, myRealDmg > 0 ? myRealDmg : maxHP * 0.3f);
                    damageMap.put("Player_2", maxHP * 0.2f);
                    damageMap.put("Player_3", maxHP * 0.15f);
                    damageMap.put("Player_4", maxHP * 0.1f);
                    damageMap.put("Player_5", maxHP * 0.05f);
                    viewerRank = 1;
                    viewerAppended = false;
                } else {
                    damageMap.put("Player_1", maxHP * 0.25f);
                    damageMap.put("Player_2", maxHP * 0.2f);
                    damageMap.put("Player_3", maxHP * 0.15f);
                    damageMap.put("Player_4", maxHP * 0.1f);
                    damageMap.put("Player_5", maxHP * 0.08f);
                    damageMap.put(viewerName, myRealDmg > 0 ? myRealDmg : maxHP * 0.02f);
                    viewerRank = 8;
                    viewerAppended = true;
                }
            }

            // Layer data is read per viewer from the bar and the entity's current health, and sent
            // with the list.
            BossLayerMetadata layers = BossLayerMetadata.read(bossInfo, entity, entity.getHealth());
            BossDamagePacket packet = new BossDamagePacket(
                    bossInfo.getId(), entityId, entity.getName().getString(),
                    entity.getHealth(), entity.getMaxHealth(),
                    layers.totalLayers, layers.remainingLayers, layers.expandsHealthPool,
                    damageMap, viewerRank, viewerAppended);
            DamageIndicatorNetwork.sendToPlayer(viewer, packet);
        }
    }

    /**
     * Returns a sorted copy of the entries: highest damage first, then the more recent hit, then
     * player name ignoring case; the source map is left unchanged.
     */
    private static List<Map.Entry<UUID, PlayerDamage>> getSortedContributors(
            Map<UUID, PlayerDamage> source) {
        List<Map.Entry<UUID, PlayerDamage>> sorted = new ArrayList<>(source.entrySet());
        sorted.sort((left, right) -> {
            int dmgCmp = Float.compare(right.getValue().totalDamage, left.getValue().totalDamage);
            if (dmgCmp != 0) {
                return dmgCmp;
            }

            int tickCmp = Long.compare(right.getValue().lastDamageTick, left.getValue().lastDamageTick);
            if (tickCmp != 0) {
                return tickCmp;
            }

            return left.getValue().playerName.compareToIgnoreCase(right.getValue().playerName);
        });
        return sorted;
    }
}
