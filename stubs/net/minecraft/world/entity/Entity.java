// Stand-in for Minecraft: an entity with id, UUID, level, position, rotation, size, name and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    public double fallDistance;
    /**
     * Starts on the ground here; a new Minecraft entity starts with onGround false.
     */
    private boolean onGround = true;
    private boolean removed;
    private Component customName;
    private final CompoundTag persistentData = new CompoundTag();

    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Angles are stored as given; Minecraft reduces both modulo 360.
     */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getBbWidth() {
        return type.width;
    }

    public float getBbHeight() {
        return type.height;
    }

    public AABB getBoundingBox() {
        double half = type.width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    /**
     * partialTick is ignored; Minecraft interpolates the eye between the previous and current
     * position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(x, y + type.eyeHeight, z);
    }

    /**
     * partialTick is ignored; Minecraft interpolates the rotation from xRotO and yRotO.
     */
    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(xRot, yRot);
    }

    public static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public double distanceToSqr(Entity other) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public Component getName() {
        return customName != null ? customName : Component.literal(type.getDescription());
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** The stand-in world has no water and no vehicles, and nobody sprints. */
    public boolean isInWater() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Only tickCount advances; Minecraft's base tick also handles fire, fluids and portals.
     */
    public void tick() {
        tickCount++;
    }

    /** Called once the entity has joined a level. */
    public void onAddedToLevel() {
    }

    /** Removes the entity from its level. */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }
}
