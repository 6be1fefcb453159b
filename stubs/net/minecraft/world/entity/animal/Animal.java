// Stand-in for Minecraft: a passive animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Animal, this adds no breeding or ageing.
 */
public class Animal extends Mob {
    public Animal(EntityType type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}
