// Stand-in for Minecraft: a player's open menu; the client shares the server's item objects, so nothing needs sending.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {
    }
}
