/*
 * Carries a damage number together with both the damaged entity's id and the attacker's id, and
 * shows it through FloatingDamageRenderer.addGlobalDamage with the attacker attached. Unlike
 * DamageIndicatorPacket it holds no contribution or health values. Handle passes all five fields
 * straight to the renderer without touching ClientDamageTracker or the HUD.
 */
package com.valnevan.network;

import com.valnevan.client.FloatingDamageRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet carrying a damage number together with the attacker's entity id.
 */
public class GlobalDamageNumberPacket implements CustomPacketPayload {
    
    public static final Type<GlobalDamageNumberPacket> TYPE = DamageIndicatorNetwork.type("global_damage_number");
    
    public static final StreamCodec<RegistryFriendlyByteBuf, GlobalDamageNumberPacket> STREAM_CODEC = StreamCodec.ofMember(
        GlobalDamageNumberPacket::encode,
        GlobalDamageNumberPacket::decode
    );
    
    private final int entityId;
    /**
     * Id of the entity credited with the hit, travelling beside the target's entityId as a
     * separate value.
     */
    private final int attackerId;
    private final float damage;
    private final boolean critical;
    private final float critMultiplier;
    
    public GlobalDamageNumberPacket(int entityId, int attackerId, float damage, boolean critical, float critMultiplier) {
        this.entityId = entityId;
        this.attackerId = attackerId;
        this.damage = damage;
        this.critical = critical;
        this.critMultiplier = critMultiplier;
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Ids go out as varints, so ids up to 127 take one byte, 300 takes two, and a negative id
     * takes five. Damage, critical and critMultiplier follow as float, boolean and float, and
     * decode must read them in exactly this order.
     */
    public static void encode(GlobalDamageNumberPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.entityId);
        buffer.writeVarInt(packet.attackerId);
        buffer.writeFloat(packet.damage);
        buffer.writeBoolean(packet.critical);
        buffer.writeFloat(packet.critMultiplier);
    }
    
    public static GlobalDamageNumberPacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        int attackerId = buffer.readVarInt();
        float damage = buffer.readFloat();
        boolean critical = buffer.readBoolean();
        float critMultiplier = buffer.readFloat();
        return new GlobalDamageNumberPacket(entityId, attackerId, damage, critical, critMultiplier);
    }
    
    public static void handle(GlobalDamageNumberPacket packet, IPayloadContext context) {
        // Add to the global damage numbers list with attacker info
        FloatingDamageRenderer.addGlobalDamage(
            packet.entityId,
            packet.attackerId,
            packet.damage,
            packet.critical,
            packet.critMultiplier
        );
    }
}
