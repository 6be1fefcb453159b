/*
 * Sends a dead boss's final damage ranking to a client, which plays the death animation if its
 * config allows it. The payload holds the boss name, id, max HP and total damage, the viewer's
 * rank and damage, and then a counted list of ranked players. encode and decode must keep the same
 * field order, and handle forwards everything except the entity id to the renderer.
 */
package com.valnevan.network;

import com.valnevan.client.DeathAnimationRenderer;
import com.valnevan.config.DamageIndicatorConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent when a boss dies, containing all player damage rankings
 * for the death animation display.
 */
public class BossDeathSummaryPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BossDeathSummaryPacket> TYPE =
            DamageIndicatorNetwork.type("boss_death_summary");

    public static final StreamCodec<RegistryFriendlyByteBuf, BossDeathSummaryPacket> STREAM_CODEC = StreamCodec.ofMember(
            BossDeathSummaryPacket::encode,
            BossDeathSummaryPacket::decode
    );
    private final String entityName;
    private final int entityId;
    private final float maxHP;
    private final float totalDamage;
    private final List<RankedPlayer> rankings;
    private final int viewerRank;
    private final float viewerDamage;

    public BossDeathSummaryPacket(String entityName, int entityId, float maxHP,
                                   float totalDamage, List<RankedPlayer> rankings,
                                   int viewerRank, float viewerDamage) {
        this.entityName = entityName;
        this.entityId = entityId;
        this.maxHP = maxHP;
        this.totalDamage = totalDamage;
        this.rankings = rankings;
        this.viewerRank = viewerRank;
        this.viewerDamage = viewerDamage;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One row of the ranking; the rank is sent explicitly rather than derived from the row's
     * position in the list.
     */
    public static class RankedPlayer {
        public final String name;
        public final float damage;
        public final int rank;

        public RankedPlayer(String name, float damage, int rank) {
            this.name = name;
            this.damage = damage;
            this.rank = rank;
        }

        /**
         * Record-style accessors over the public fields.
         */
        public String name() { return name; }
        public float damage() { return damage; }
        public int rank() { return rank; }
    }

    public static void encode(BossDeathSummaryPacket msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.entityName);
        buf.writeInt(msg.entityId);
        buf.writeFloat(msg.maxHP);
        buf.writeFloat(msg.totalDamage);
        buf.writeVarInt(msg.viewerRank);
        buf.writeFloat(msg.viewerDamage);

        // The count prefix comes first, then each player's name, damage and rank in that order.
        buf.writeVarInt(msg.rankings.size());
        for (RankedPlayer player : msg.rankings) {
            buf.writeUtf(player.name);
            buf.writeFloat(player.damage);
            buf.writeVarInt(player.rank);
        }
    }

    public static BossDeathSummaryPacket decode(FriendlyByteBuf buf) {
        String entityName = buf.readUtf();
        int entityId = buf.readInt();
        float maxHP = buf.readFloat();
        float totalDamage = buf.readFloat();
        int viewerRank = buf.readVarInt();
        float viewerDamage = buf.readFloat();

        int size = buf.readVarInt();
        // Rows are added in wire order, so the receiver sees the server's ordering.
        List<RankedPlayer> rankings = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Names are limited to 64 characters on read.
            String name = buf.readUtf(64);
            float damage = buf.readFloat();
            int rank = buf.readVarInt();
            rankings.add(new RankedPlayer(name, damage, rank));
        }

        return new BossDeathSummaryPacket(entityName, entityId, maxHP, totalDamage,
                rankings, viewerRank, viewerDamage);
    }

    public static void handle(BossDeathSummaryPacket msg, IPayloadContext ctx) {
        // The config is checked on receipt, so with the animation disabled the summary is dropped
        // and not stored.
        if (DamageIndicatorConfig.isBossDeathAnimationEnabled()) {
            DeathAnimationRenderer.startAnimation(
                    msg.entityName, msg.maxHP, msg.totalDamage,
                    msg.rankings, msg.viewerRank, msg.viewerDamage
            );
        }
    }
}
