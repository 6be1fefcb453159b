/*
 * Answers a request for one entity's health. The requester sends an entity id, and handle looks
 * that id up in the sender's own level. For a living entity, it replies to that player alone with
 * an EntityHealthSyncPacket holding current and max health. No reply is sent when the id is
 * unknown or the entity is not living, so the requester gets silence rather than an error.
 */
package com.valnevan.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet to request entity health info
 */
public class EntityHealthRequestPacket implements CustomPacketPayload {

    public static final Type<EntityHealthRequestPacket> TYPE = DamageIndicatorNetwork.type("entity_health_request");

    public static final StreamCodec<RegistryFriendlyByteBuf, EntityHealthRequestPacket> STREAM_CODEC = StreamCodec.ofMember(
        EntityHealthRequestPacket::encode,
        EntityHealthRequestPacket::decode
    );

    private final int entityId;

    public EntityHealthRequestPacket(int entityId) {
        this.entityId = entityId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(EntityHealthRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.entityId);
    }

    public static EntityHealthRequestPacket decode(FriendlyByteBuf buffer) {
        return new EntityHealthRequestPacket(buffer.readInt());
    }

    public static void handle(EntityHealthRequestPacket packet, IPayloadContext context) {
        // The ServerPlayer check both supplies the level to search and makes the handler do
        // nothing wherever context.player() is not a ServerPlayer.
        if (context.player() instanceof ServerPlayer sender) {
            Entity targetEntity = sender.level().getEntity(packet.entityId);
                
            // getEntity may return null or a non-living entity; instanceof rejects both, since
            // only LivingEntity offers getHealth and getMaxHealth.
            if (targetEntity instanceof LivingEntity living) {
                // Send health info back
                DamageIndicatorNetwork.sendToPlayer(sender, new EntityHealthSyncPacket(
                    packet.entityId,
                    living.getHealth(),
                    living.getMaxHealth()
                ));
            }
        }
    }
}
