// Stand-in for Minecraft: the nearest entity whose box a segment crosses.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB searchBox,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult nearest = null;
        double nearestSqr = maxDistanceSqr;
        for (Entity entity : shooter.level().getEntitiesOfClass(Entity.class, searchBox, e -> e != shooter && filter.test(e))) {
            // Minecraft inflates each box by the entity's pick radius and treats the shooter's own
            // vehicle specially; this stub tests the bare box.
            AABB box = entity.getBoundingBox();
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) <= nearestSqr) {
                nearestSqr = from.distanceToSqr(hit.get());
                nearest = new EntityHitResult(entity, hit.get());
            }
        }
        return nearest;
    }
}
