// Stand-in for Minecraft: an animal that a player can tame; its owner is found by UUID in its level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    private UUID ownerId;

    public TamableAnimal(EntityType type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }

    public void tame(Player owner) {
        ownerId = owner.getUUID();
    }

    public LivingEntity getOwner() {
        return ownerId == null ? null : level().getPlayerByUUID(ownerId);
    }
}
