// Stand-in for Minecraft: a mob; the stand-in runs no AI, so it has no target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }

    public LivingEntity getTarget() {
        // Always null here, since nothing sets it; in Minecraft the mob's AI sets its target.
        return target;
    }
}
