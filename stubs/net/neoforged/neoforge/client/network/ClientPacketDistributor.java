// Stand-in for NeoForge: sends a payload from the client to the server (dropped when no server runs the mod).
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || Minecraft.getInstance().player == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        if (sender != null) PayloadRegistrar.deliver(payload, false, sender);
    }
}
