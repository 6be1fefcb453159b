/*
 * Carries one hit's numbers to the client and fans them out there. Encode writes seven fields in a
 * fixed order and decode reads them back in that same order. Handle passes the displayed damage
 * and crit data to the HUD and the floating-number renderer, while the contribution damage and the
 * health snapshot go to the damage tracker. The shared TYPE and STREAM_CODEC tie this class to the
 * channel named through DamageIndicatorNetwork.
 */
package com.valnevan.network;

import com.valnevan.client.BossDamageClientData;
import com.valnevan.client.ClientDamageTracker;
import com.valnevan.client.DamageIndicatorHUD;
import com.valnevan.client.FloatingDamageRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Damage indicator packet with contribution damage and entity health
 */
public class DamageIndicatorPacket implements CustomPacketPayload {

    public static final Type<DamageIndicatorPacket> TYPE = DamageIndicatorNetwork.type("damage_indicator");

    /**
     * ofMember binds the static encode and decode below, so any added field must be written and
     * read in both, at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DamageIndicatorPacket> STREAM_CODEC = StreamCodec.ofMember(
        DamageIndicatorPacket::encode,
        DamageIndicatorPacket::decode
    );

    private final float damage;
    /**
     * Kept apart from damage because handle sends only this value to ClientDamageTracker, while
     * damage feeds the visible numbers.
     */
    private final float contributionDamage;
    private final boolean critical;
    private final int entityId;
    private final float critMultiplier;
    // Entity health at time of damage (from server)
    private final float currentHP;
    private final float maxHP;

    public DamageIndicatorPacket(float damage, float contributionDamage, boolean critical, int entityId, float critMultiplier,
                                  float currentHP, float maxHP) {
        this.damage = damage;
        this.contributionDamage = contributionDamage;
        this.critical = critical;
        this.entityId = entityId;
        this.critMultiplier = critMultiplier;
        this.currentHP = currentHP;
        this.maxHP = maxHP;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The wire layout is float, float, boolean, int, float, float, float, which is 4+4+1+4+4+4+4 =
     * 25 bytes. entityId is a fixed four-byte int here, unlike the varint ids in
     * GlobalDamageNumberPacket.
     */
    public static void encode(DamageIndicatorPacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.damage);
        buffer.writeFloat(packet.contributionDamage);
        buffer.writeBoolean(packet.critical);
        buffer.writeInt(packet.entityId);
        buffer.writeFloat(packet.critMultiplier);
        buffer.writeFloat(packet.currentHP);
        buffer.writeFloat(packet.maxHP);
    }

    public static DamageIndicatorPacket decode(FriendlyByteBuf buffer) {
        float damage = buffer.readFloat();
        float contributionDamage = buffer.readFloat();
        boolean critical = buffer.readBoolean();
        int entityId = buffer.readInt();
        float critMultiplier = buffer.readFloat();
        float currentHP = buffer.readFloat();
        float maxHP = buffer.readFloat();
        return new DamageIndicatorPacket(damage, contributionDamage, critical, entityId, critMultiplier, currentHP, maxHP);
    }

    /**
     * The server-mod flag is set first on every packet, so receiving any damage packet counts,
     * even if a later call in this handler throws. The tracker gets contributionDamage with the
     * health snapshot, while the HUD and renderer get the plain damage value.
     */
    public static void handle(DamageIndicatorPacket packet, IPayloadContext context) {
        // Mark server has mod installed
        ClientDamageTracker.markServerHasMod();

        // Record crit info
        DamageIndicatorHUD.onDamageDealt(packet.damage, packet.critical, packet.critMultiplier);
        FloatingDamageRenderer.addDamage(packet.entityId, packet.damage, packet.critical, packet.critMultiplier);
        
        // Track server damage for accurate contribution
        ClientDamageTracker.recordServerDamage(packet.entityId, packet.contributionDamage, packet.currentHP, packet.maxHP);
        
        // Record attack for boss bar priority
        BossDamageClientData.recordAttackOnEntity(packet.entityId);
    }
}
