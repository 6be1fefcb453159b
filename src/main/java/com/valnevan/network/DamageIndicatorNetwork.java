/*
 * Registers every damage indicator payload under one protocol string and wraps NeoForge's packet
 * senders. type builds payload types in a shared namespace, register binds each type to its codec
 * and handler, and the send helpers choose who receives a payload. Six payloads go from server to
 * client and one from client to server.
 */
package com.valnevan.network;

import com.valnevan.ValneVan;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class DamageIndicatorNetwork {

    /**
     * Both sides must register with the same string for these payloads to be accepted, so change
     * it whenever any wire format changes.
     */
    private static final String PROTOCOL_VERSION = "6";

    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        // Every payload path shares this namespace, so paths must be unique across packets.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("solsdmghpindicator", path));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection proceed when the other side does not have these payloads.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();

        registrar.playToClient(
                DamageIndicatorPacket.TYPE,
                DamageIndicatorPacket.STREAM_CODEC,
                (packet, ctx) -> DamageIndicatorPacket.handle(packet, ctx)
        );

        registrar.playToClient(
                BossDamagePacket.TYPE,
                BossDamagePacket.STREAM_CODEC,
                (packet, ctx) -> BossDamagePacket.handle(packet, ctx)
        );

        registrar.playToClient(
                DebugModePacket.TYPE,
                DebugModePacket.STREAM_CODEC,
                (packet, ctx) -> DebugModePacket.handle(packet, ctx)
        );

        registrar.playToClient(
                BossDeathSummaryPacket.TYPE,
                BossDeathSummaryPacket.STREAM_CODEC,
                (packet, ctx) -> BossDeathSummaryPacket.handle(packet, ctx)
        );

        registrar.playToClient(
                EntityHealthSyncPacket.TYPE,
                EntityHealthSyncPacket.STREAM_CODEC,
                (packet, ctx) -> EntityHealthSyncPacket.handle(packet, ctx)
        );

        registrar.playToClient(
                GlobalDamageNumberPacket.TYPE,
                GlobalDamageNumberPacket.STREAM_CODEC,
                (packet, ctx) -> GlobalDamageNumberPacket.handle(packet, ctx)
        );

        // The only payload a client sends; its handler runs on the server.
        registrar.playToServer(
                EntityHealthRequestPacket.TYPE,
                EntityHealthRequestPacket.STREAM_CODEC,
                (packet, ctx) -> EntityHealthRequestPacket.handle(packet, ctx)
        );

        ValneVan.LOGGER.info("Registered NeoForge damage indicator payloads");
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Reaches every player currently tracking the entity, but not the entity itself if it is a
     * player.
     */
    public static void sendToTracking(Entity entity, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntity(entity, payload);
    }

    /**
     * Uses a client-only distributor, so call this only from client code.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
