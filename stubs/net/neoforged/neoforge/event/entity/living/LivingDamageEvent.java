// Stand-in for NeoForge: posted before and after a living entity's health is lowered by a hit.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;
    private final float damage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float damage) {
        this.entity = entity;
        this.source = source;
        this.damage = damage;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    /**
     * This stub's Pre offers no damage getter or setter; NeoForge's Pre exposes a container that
     * can change it.
     */
    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source, damage);
        }
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source, damage);
        }

        public float getNewDamage() {
            return super.damage;
        }
    }
}
