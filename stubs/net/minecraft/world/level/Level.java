// Stand-in for Minecraft: a dimension's entities and game time; it has no blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class Level {
    private final String dimension;
    private final List<Entity> entities;
    private long gameTime;

    public Level(String dimension, List<Entity> entities) {
        this.dimension = dimension;
        this.entities = entities;
    }

    public String dimension() {
        return dimension;
    }

    /**
     * Fixed false, whereas a Minecraft client level returns true.
     */
    public boolean isClientSide() {
        return false;
    }

    /**
     * Always null here; a Minecraft server level returns its running server.
     */
    public MinecraftServer getServer() {
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** A live, read-only view of the level's entities. */
    public List<Entity> getAllEntities() {
        return Collections.unmodifiableList(entities);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    public List<Player> players() {
        return getEntitiesOfClass(Player.class, null, player -> true);
    }

    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player player ? player : null;
    }

    /** The entities of that class whose box intersects the given box (every one when the box is null). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && (box == null || box.intersects(entity.getBoundingBox()))
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** There are no blocks, so a block ray trace always misses. */
    public HitResult clip(ClipContext context) {
        return new HitResult(context.getTo(), HitResult.Type.MISS);
    }

    /**
     * Always adds the entity and returns true, even when a listener cancels EntityJoinLevelEvent;
     * in NeoForge a cancelled join keeps the entity out.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        entity.onAddedToLevel();
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
