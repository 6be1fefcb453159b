/*
 * Delivers one entity's current and max health to the client, which handle stores through
 * ClientDamageTracker.updateServerHealth; EntityHealthRequestPacket builds it as its reply.
 */
package com.valnevan.network;

import com.valnevan.client.ClientDamageTracker;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client packet to sync entity health
 */
public class EntityHealthSyncPacket implements CustomPacketPayload {

    public static final Type<EntityHealthSyncPacket> TYPE = DamageIndicatorNetwork.type("entity_health_sync");

    public static final StreamCodec<RegistryFriendlyByteBuf, EntityHealthSyncPacket> STREAM_CODEC = StreamCodec.ofMember(
        EntityHealthSyncPacket::encode,
        EntityHealthSyncPacket::decode
    );

    private final int entityId;
    private final float currentHP;
    private final float maxHP;

    public EntityHealthSyncPacket(int entityId, float currentHP, float maxHP) {
        this.entityId = entityId;
        this.currentHP = currentHP;
        this.maxHP = maxHP;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Fixed layout of 12 bytes: a four-byte int id followed by two four-byte floats.
     */
    public static void encode(EntityHealthSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.entityId);
        buffer.writeFloat(packet.currentHP);
        buffer.writeFloat(packet.maxHP);
    }

    public static EntityHealthSyncPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads run int, float, float,
        // matching the order in which encode writes entityId, currentHP and maxHP. Reordering
        // either side would swap the two health values or misread the id.
        return new EntityHealthSyncPacket(buffer.readInt(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(EntityHealthSyncPacket packet, IPayloadContext context) {
        ClientDamageTracker.updateServerHealth(packet.entityId, packet.currentHP, packet.maxHP);
    }
}
