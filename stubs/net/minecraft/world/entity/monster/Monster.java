// Stand-in for Minecraft: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Monster, this adds nothing to Mob.
 */
public class Monster extends Mob {
    public Monster(EntityType type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}
