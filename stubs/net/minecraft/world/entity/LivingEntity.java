// Stand-in for Minecraft: a living entity that takes damage, dies, drops its loot and is removed 20 ticks later.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public class LivingEntity extends Entity {
    public int deathTime;
    public float yBodyRotO;
    private final float maxHealth;
    private float health;
    /** What the entity drops when it dies (its loot table). */
    public final List<ItemStack> deathLoot = new ArrayList<>();

    public LivingEntity(EntityType type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public int getArmorValue() {
        return getType().armor;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean onClimbable() {
        return false;
    }

    /** No effect is ever applied in the stand-in world. */
    public boolean hasEffect(MobEffect effect) {
        return false;
    }

    /** A hit; on a server level the NeoForge damage, death and drops events are posted as the game does. */
    public void hurt(DamageSource source, float amount) {
        if (isDeadOrDying()) return;
        boolean server = !level().isClientSide();
        if (server) NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        // Takes the full amount, unlike Minecraft, which reduces it by armour and ignores repeat
        // hits during invulnerability ticks.
        health = Math.max(0.0f, health - amount);
        if (server) NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (isDeadOrDying()) die(source, server);
    }

    private void die(DamageSource source, boolean server) {
        if (server && NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            health = 1.0f;
            return;
        }
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : deathLoot) {
            drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
        }
        if (server && NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) return;
        drops.forEach(level()::addFreshEntity);
    }

    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying() && ++deathTime >= 20 && !isRemoved()) {
            discard();
        }
    }
}
