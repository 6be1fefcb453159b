// Stand-in for Minecraft: draws an entity portrait (recorded by the GuiGraphics).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2,
                                                           int scale, float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {
        // Only records the entity; Minecraft renders it.
        guiGraphics.portraits.add(entity);
    }
}
