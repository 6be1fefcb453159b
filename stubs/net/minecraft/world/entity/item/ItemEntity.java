// Stand-in for Minecraft: an item on the ground, with pickup delay, pickup target and lifetime.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private final ItemStack item;
    private int pickupDelay;
    private UUID target;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    public UUID getTarget() {
        return target;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setExtendedLifetime() {
        age = -LIFETIME;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (++age >= LIFETIME) discard();
    }

    /** A player touches the item: it is picked up when the delay is over and the target is unset or that player. */
    public boolean playerTouch(Player player) {
        if (pickupDelay > 0 || (target != null && !target.equals(player.getUUID()))) return false;
        boolean added = player.getInventory().add(item);
        if (item.isEmpty()) discard();
        // Minecraft's playerTouch returns nothing; this one says whether anything went into the
        // inventory.
        return added;
    }

    /** The entity as it is saved and loaded again, as when its chunk is reloaded. */
    public ItemEntity reloaded() {
        ItemEntity copy = new ItemEntity(level(), getX(), getY(), getZ(), item.copy());
        copy.setUUID(getUUID());
        copy.pickupDelay = pickupDelay;
        copy.target = target;
        copy.age = age;
        copy.getPersistentData().merge(getPersistentData());
        return copy;
    }
}
