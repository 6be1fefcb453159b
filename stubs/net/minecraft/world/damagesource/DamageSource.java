// Stand-in for Minecraft: who caused a hit and what dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Entity causingEntity, Entity directEntity) {
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }
}
