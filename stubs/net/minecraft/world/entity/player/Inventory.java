// Stand-in for Minecraft: a player's 36 main slots, armour slots 36-39 and the offhand slot 40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private static final int MAIN_SIZE = 36;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));

    public List<ItemStack> getNonEquipmentItems() {
        return Collections.unmodifiableList(slots.subList(0, MAIN_SIZE));
    }

    public ItemStack getItem(int slot) {
        return slots.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
    }

    public int getMaxStackSize() {
        return 99;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Fills matching stacks (offhand first), then empty main slots; shrinks the given stack by what was taken. */
    public boolean add(ItemStack stack) {
        int before = stack.getCount();
        List<Integer> order = new ArrayList<>();
        order.add(SLOT_OFFHAND);
        for (int i = 0; i < MAIN_SIZE; i++) order.add(i);
        // Minecraft tries the selected hotbar slot before the offhand; this stub never favours the
        // selected slot.
        for (int slot : order) {
            ItemStack existing = slots.get(slot);
            if (stack.isEmpty()) break;
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack) || !existing.isStackable()) continue;
            int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
            if (moved > 0) {
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (!slots.get(slot).isEmpty()) continue;
            ItemStack placed = stack.copy();
            placed.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
            slots.set(slot, placed);
            stack.shrink(placed.getCount());
        }
        return stack.getCount() < before;
    }

    /** The stand-in has no inventory listeners. */
    public void setChanged() {
    }
}
