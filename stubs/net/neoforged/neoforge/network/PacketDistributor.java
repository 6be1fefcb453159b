// Stand-in for NeoForge: sends payloads from the server; only the local player has a client to receive them.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.sentPayloads.add(payload);
        Player local = Minecraft.getInstance().player;
        if (local != null && local == player) {
            PayloadRegistrar.deliver(payload, true, local);
        }
    }

    /** Every player in the entity's level tracks it, but the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        for (Player player : entity.level().players()) {
            if (player != entity && player instanceof ServerPlayer serverPlayer) sendToPlayer(serverPlayer, payload);
        }
    }
}
