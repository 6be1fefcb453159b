/*
 * Tracks, on the client, how much damage the local player has dealt to each entity and which
 * health values to display. When the server runs the mod, its damage and health packets feed
 * recordServerDamage and updateServerHealth, and these set serverHasMod. Otherwise onAttackEntity
 * snapshots the target's health, and onClientTick watches for a drop over the following ticks to
 * infer the damage. The inferred damage goes to the HUD, the floating numbers and the per-entity
 * totals. Each tick also drops per-entity state for entities that died, vanished or went inactive.
 * Every 200 ticks a sweep checks all maps against the loaded level. Server-reported health is
 * shown only while under five seconds old.
 */
package com.valnevan.client;

import com.valnevan.command.SolsDICommand;
import com.valnevan.config.DamageIndicatorConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public class ClientDamageTracker {

    /**
     * Any server damage or health packet sets this, and only reset clears it. While it is true,
     * attack snapshots and tick-based inference are skipped entirely.
     */
    private static boolean serverHasMod = false;

    /**
     * A health drop or disappearance within 20 ticks of an attack is credited to it. A tracked
     * attack is discarded once more than 60 ticks have passed.
     */
    private static final int DETECTION_WINDOW_TICKS = 20;
    private static final int CLEANUP_TICKS = 60;

    /**
     * Pending attack snapshots for the tick-based inference path, keyed by entity id.
     */
    private static final Map<Integer, TrackedAttack> trackedEntities = new HashMap<>();

    /**
     * Running total of the local player's damage per entity. The damage maps below share these
     * keys and are cleared together.
     */
    private static final Map<Integer, Float> playerDamagePerEntity = new HashMap<>();

    /**
     * Max health as reported alongside server damage. It is not subject to the five-second
     * freshness window.
     */
    private static final Map<Integer, Float> damageMaxHealthPerEntity = new HashMap<>();
    /**
     * Time of the last positive hit per entity, used for the configurable inactivity timeout.
     */
    private static final Map<Integer, Long> entityDamageLastActivityMs = new HashMap<>();
    private static int entityDamageCleanupTick = 0;

    /**
     * Refreshed each tick for live entities that still have a damage total, and removed with the
     * other per-entity state.
     */
    private static final Map<Integer, Float> lastKnownHP = new HashMap<>();

    /**
     * Server-reported health per entity, with the time it arrived. Only used while fresh.
     */
    private static final Map<Integer, ServerHealthData> serverHealthByEntity = new HashMap<>();
    private static final long SERVER_HEALTH_FRESH_MS = 5_000;

    private static class ServerHealthData {
        float currentHP;
        float maxHP;
        long lastUpdateMs;

        ServerHealthData(float currentHP, float maxHP, long lastUpdateMs) {
            this.currentHP = currentHP;
            this.maxHP = maxHP;
            this.lastUpdateMs = lastUpdateMs;
        }
    }

    public static void markServerHasMod() {
        serverHasMod = true;
    }

    public static void reset() {
        serverHasMod = false;
        EntityHealthRenderer.resetRecentDamageTargets();
        trackedEntities.clear();
        playerDamagePerEntity.clear();
        damageMaxHealthPerEntity.clear();
        entityDamageLastActivityMs.clear();
        lastKnownHP.clear();
        serverHealthByEntity.clear();
        entityDamageCleanupTick = 0;
    }

    public static boolean isServerSideActive() {
        return serverHasMod;
    }

    public static void recordPlayerDamage(int entityId, float damage) {
        // merge adds to any existing total. A zero-damage hit still creates an entry, so
        // hasPlayerDamage becomes true, but it sets no activity time. Such an entry never times
        // out and is removed only on death, disappearance or a sweep.
        playerDamagePerEntity.merge(entityId, damage, Float::sum);
        if (damage > 0.0F) {
            entityDamageLastActivityMs.put(entityId, System.currentTimeMillis());
            EntityHealthRenderer.onEntityDamaged(entityId);
        }
    }

    public static void recordServerDamage(int entityId, float damage, float currentHP, float maxHP) {
        serverHasMod = true;
        recordPlayerDamage(entityId, damage);
        // Only a positive max health replaces the stored value, so a zero report keeps the
        // previous max.
        if (maxHP > 0.0F) {
            damageMaxHealthPerEntity.put(entityId, maxHP);
        }

        // The server's reported health after the hit also feeds the displayed health.
        serverHealthByEntity.put(entityId, new ServerHealthData(
                Math.max(0.0F, currentHP),
                maxHP,
                System.currentTimeMillis()
        ));
    }

    public static float getPlayerDamage(int entityId) {
        return playerDamagePerEntity.getOrDefault(entityId, 0.0F);
    }

    public static boolean hasPlayerDamage(int entityId) {
        return playerDamagePerEntity.containsKey(entityId);
    }

    public static void updateServerHealth(int entityId, float currentHP, float maxHP) {
        // Receiving this packet means the server runs the mod.
        serverHasMod = true;
        long now = System.currentTimeMillis();
        serverHealthByEntity.put(entityId, new ServerHealthData(currentHP, maxHP, now));
    }

    private static ServerHealthData getFreshServerHealth(int entityId) {
        ServerHealthData data = serverHealthByEntity.get(entityId);
        if (data == null) return null;
        if (System.currentTimeMillis() - data.lastUpdateMs > SERVER_HEALTH_FRESH_MS) return null;
        return data;
    }

    public static float getDisplayMaxHealth(LivingEntity entity) {
        if (entity == null) return 0;

        ServerHealthData data = getFreshServerHealth(entity.getId());
        // Server max health wins only if the server runs the mod, the report is at most 5000 ms
        // old and it is positive. Otherwise the entity's own max is used.
        if (serverHasMod && data != null && data.maxHP > 0.0F) {
            return data.maxHP;
        }
        return entity.getMaxHealth();
    }

    public static float getDamageProgressMaxHealth(LivingEntity entity) {
        if (entity == null) return 0.0F;

        // Prefer the max health reported with server damage, else the displayed max health.
        Float authoritativeMax = damageMaxHealthPerEntity.get(entity.getId());
        // This value outlives the freshness window, so the progress bar keeps the server max until
        // the entity's entries are cleaned up.
        if (authoritativeMax != null && authoritativeMax > 0.0F) {
            return authoritativeMax;
        }

        return getDisplayMaxHealth(entity);
    }

    public static float getDisplayHealth(LivingEntity entity) {
        if (entity == null) return 0;
        int entityId = entity.getId();
        float current = entity.getHealth();

        // Fresh server-reported health wins over the client's value when the server runs the mod.
        ServerHealthData authoritative = getFreshServerHealth(entityId);
        // For example, if the server reported 12 of 40 three seconds ago, this returns 12 even
        // when the client entity shows 20. After 5000 ms it falls back to the client value.
        if (serverHasMod && authoritative != null && authoritative.maxHP > 0.0F) {
            return authoritative.currentHP;
        }

        return current;
    }

    private static class TrackedAttack {
        float healthAtAttack;
        int lastAttackTick;
        boolean wasCrit;
        boolean pendingDamage;
    }

    // Leaving a world or server clears the local caches and debug mode (PlayerLoggedOutEvent reaches the server only).
    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        BossDamageClientData.reset();
        SolsDICommand.setClientDebugMode(SolsDICommand.DEBUG_OFF);
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        // Inference runs only without server support, on the client side, and for living targets.
        if (serverHasMod) return;
        if (!event.getEntity().level().isClientSide()) return;
        if (!(event.getTarget() instanceof LivingEntity)) return;

        Player player = event.getEntity();
        LivingEntity target = (LivingEntity) event.getTarget();
        int entityId = target.getId();
        float currentHealth = target.getHealth();

        boolean isCrit = checkVanillaCrit(player, target);

        TrackedAttack tracked = trackedEntities.get(entityId);
        if (tracked == null) {
            tracked = new TrackedAttack();
            trackedEntities.put(entityId, tracked);
        }
        // A new attack on the same entity overwrites its snapshot, crit flag and start tick, and
        // re-arms detection.
        tracked.healthAtAttack = currentHealth;
        // Elapsed time is later measured against the local player's tickCount, so both ends use
        // the player's tick counter.
        tracked.lastAttackTick = player.tickCount;
        tracked.wasCrit = isCrit;
        tracked.pendingDamage = true;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        EntityHealthRenderer.pruneRecentDamageTargets();
        entityDamageCleanupTick++;
        // Every 200 ticks, entries for entity ids the level no longer resolves are dropped from
        // each map. Server health is also dropped once older than 5000 ms.
        if (entityDamageCleanupTick >= 200) {
            entityDamageCleanupTick = 0;
            playerDamagePerEntity.entrySet().removeIf(entry -> mc.level.getEntity(entry.getKey()) == null);
            entityDamageLastActivityMs.entrySet().removeIf(entry -> mc.level.getEntity(entry.getKey()) == null);
            damageMaxHealthPerEntity.entrySet().removeIf(entry -> mc.level.getEntity(entry.getKey()) == null);
            serverHealthByEntity.entrySet().removeIf(entry ->
                    mc.level.getEntity(entry.getKey()) == null
                            || System.currentTimeMillis() - entry.getValue().lastUpdateMs > SERVER_HEALTH_FRESH_MS);
        }

        // A timeout of zero or less disables inactivity expiry.
        long inactivityTimeoutMs = DamageIndicatorConfig.getEntityHealthDamageProgressInactivityTimeoutMs();
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Float>> dmgIt = playerDamagePerEntity.entrySet().iterator();
        while (dmgIt.hasNext()) {
            Map.Entry<Integer, Float> dmgEntry = dmgIt.next();
            int eid = dmgEntry.getKey();
            Entity dmgEntity = mc.level.getEntity(eid);

            if (dmgEntity instanceof LivingEntity living) {
                float curHP = living.getHealth();
                // A dead entity loses all of its per-entity damage and health state at once.
                if (curHP <= 0) {
                    dmgIt.remove();
                    entityDamageLastActivityMs.remove(eid);
                    lastKnownHP.remove(eid);
                    damageMaxHealthPerEntity.remove(eid);
                    serverHealthByEntity.remove(eid);
                } else {
                    Long lastActivityMs = entityDamageLastActivityMs.get(eid);
                    // For example, with a 10000 ms timeout and a last positive hit 12000 ms ago,
                    // the entity's state is dropped. An entity with no recorded activity time is
                    // kept.
                    if (inactivityTimeoutMs > 0 && lastActivityMs != null
                            && now - lastActivityMs > inactivityTimeoutMs) {
                        dmgIt.remove();
                        entityDamageLastActivityMs.remove(eid);
                        lastKnownHP.remove(eid);
                        damageMaxHealthPerEntity.remove(eid);
                        serverHealthByEntity.remove(eid);
                    } else {
                        // lastKnownHP is updated only for entities that keep their entry.
                        lastKnownHP.put(eid, curHP);
                    }
                }
            } else if (dmgEntity == null) {
                dmgIt.remove();
                entityDamageLastActivityMs.remove(eid);
                lastKnownHP.remove(eid);
                damageMaxHealthPerEntity.remove(eid);
                serverHealthByEntity.remove(eid);
            }
        }

        // The cleanup above runs in both modes. Only the inference below is skipped when the
        // server supplies damage.
        if (serverHasMod) return;

        int currentTick = mc.player.tickCount;

        Iterator<Map.Entry<Integer, TrackedAttack>> it = trackedEntities.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, TrackedAttack> entry = it.next();
            int entityId = entry.getKey();
            TrackedAttack tracked = entry.getValue();

            int elapsed = currentTick - tracked.lastAttackTick;

            // After more than 60 ticks the snapshot is discarded, even if detection is still
            // pending.
            if (elapsed > CLEANUP_TICKS) {
                it.remove();
                continue;
            }

            // Resolved attacks stay in the map only so a follow-up attack can reuse the object,
            // until the 60-tick limit removes it.
            if (!tracked.pendingDamage) continue;

            Entity entity = mc.level.getEntity(entityId);
            if (entity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) entity;
                float currentHealth = living.getHealth();

                // The damage is the snapshot minus current health. For example, 20 at the attack
                // and 14.5 now reports 5.5. The snapshot then moves to 14.5 and pending is
                // cleared, so a further drop without a new attack is not credited.
                if (currentHealth < tracked.healthAtAttack) {
                    float damage = tracked.healthAtAttack - currentHealth;
                    DamageIndicatorHUD.onDamageDealt(damage, tracked.wasCrit);
                    FloatingDamageRenderer.addDamage(entityId, damage, tracked.wasCrit);
                    recordPlayerDamage(entityId, damage);
                    tracked.healthAtAttack = currentHealth;
                    tracked.pendingDamage = false;
                } else if (living.isDeadOrDying() && tracked.healthAtAttack > 0) {
                    DamageIndicatorHUD.onDamageDealt(tracked.healthAtAttack, tracked.wasCrit);
                    FloatingDamageRenderer.addDamage(entityId, tracked.healthAtAttack, tracked.wasCrit);
                    recordPlayerDamage(entityId, tracked.healthAtAttack);
                    tracked.healthAtAttack = 0;
                    tracked.pendingDamage = false;
                } else if (elapsed > DETECTION_WINDOW_TICKS) {
                    tracked.pendingDamage = false;
                }
            } else if (entity == null) {
                // Entity gone shortly after the hit: count its remaining health as the damage dealt
                if (tracked.healthAtAttack > 0 && elapsed <= DETECTION_WINDOW_TICKS) {
                    DamageIndicatorHUD.onDamageDealt(tracked.healthAtAttack, tracked.wasCrit);
                    FloatingDamageRenderer.addDamage(entityId, tracked.healthAtAttack, tracked.wasCrit);
                    recordPlayerDamage(entityId, tracked.healthAtAttack);
                }
                // The entry is removed whether or not the vanished entity was credited with
                // damage.
                it.remove();
            }
        }
    }

    private static boolean checkVanillaCrit(Player player, Entity target) {
        // A hit counts as a crit when the attack is more than 90 percent charged, the player is
        // falling and airborne, and is not climbing, in water, blind, riding or sprinting.
        float attackStrength = player.getAttackStrengthScale(0.5f);
        return attackStrength > 0.9f
                && player.fallDistance > 0.0
                && !player.onGround()
                && !player.onClimbable()
                && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && target instanceof LivingEntity
                && !player.isSprinting();
    }
}
