/*
 * Carries one boss bar's state from server to client: health, layer data, per-player damage and
 * the viewer's own rank. STREAM_CODEC binds encode and decode together, and handle passes every
 * decoded field to the client's boss damage store. Player damage travels as a length-prefixed list
 * of name/amount pairs whose order is kept.
 */
package com.valnevan.network;

import com.valnevan.client.BossDamageClientData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class BossDamagePacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BossDamagePacket> TYPE =
            DamageIndicatorNetwork.type("boss_damage");

    public static final StreamCodec<RegistryFriendlyByteBuf, BossDamagePacket> STREAM_CODEC = StreamCodec.ofMember(
            BossDamagePacket::encode,
            BossDamagePacket::decode
    );
    private final UUID bossBarId;
    private final int entityId;           // Entity ID for client-side resolution
    private final String entityName;
    private final float currentHP;
    private final float maxHP;
    private final int totalHealthLayers;
    private final int remainingHealthLayers;
    private final boolean layersExpandHealthPool;
    private final Map<String, Float> playerDamages;
    private final int viewerRank;
    private final boolean viewerAppended;

    public BossDamagePacket(UUID bossBarId, int entityId, String entityName,
                            float currentHP, float maxHP,
                            int totalHealthLayers, int remainingHealthLayers,
                            boolean layersExpandHealthPool,
                            Map<String, Float> playerDamages, int viewerRank, boolean viewerAppended) {
        this.bossBarId = bossBarId;
        this.entityId = entityId;
        this.entityName = entityName;
        this.currentHP = currentHP;
        this.maxHP = maxHP;
        this.totalHealthLayers = totalHealthLayers;
        this.remainingHealthLayers = remainingHealthLayers;
        this.layersExpandHealthPool = layersExpandHealthPool;
        this.playerDamages = playerDamages;
        this.viewerRank = viewerRank;
        this.viewerAppended = viewerAppended;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The write order is the wire format: decode must read the same fields in the same order, with
     * the viewer fields before the damage list, and any field added here needs a matching read
     * there.
     */
    public static void encode(BossDamagePacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.bossBarId);
        buf.writeInt(msg.entityId);
        buf.writeUtf(msg.entityName);
        buf.writeFloat(msg.currentHP);
        buf.writeFloat(msg.maxHP);
        // VarInt keeps small counts such as layer numbers to a single byte.
        buf.writeVarInt(msg.totalHealthLayers);
        buf.writeVarInt(msg.remainingHealthLayers);
        buf.writeBoolean(msg.layersExpandHealthPool);
        buf.writeVarInt(msg.viewerRank);
        buf.writeBoolean(msg.viewerAppended);

        // The size prefix tells decode how many name/amount pairs follow.
        buf.writeVarInt(msg.playerDamages.size());
        for (Map.Entry<String, Float> entry : msg.playerDamages.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeFloat(entry.getValue());
        }
    }

    public static BossDamagePacket decode(FriendlyByteBuf buf) {
        UUID bossBarId = buf.readUUID();
        int entityId = buf.readInt();
        String entityName = buf.readUtf();
        float currentHP = buf.readFloat();
        float maxHP = buf.readFloat();
        int totalHealthLayers = buf.readVarInt();
        int remainingHealthLayers = buf.readVarInt();
        boolean layersExpandHealthPool = buf.readBoolean();
        int viewerRank = buf.readVarInt();
        boolean viewerAppended = buf.readBoolean();

        int size = buf.readVarInt();
        // A LinkedHashMap preserves the order in which the server sent the entries; a repeated
        // name keeps only its last amount.
        Map<String, Float> playerDamages = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            // Each player name is read with a 64-character limit.
            String key = buf.readUtf(64);
            float value = buf.readFloat();
            playerDamages.put(key, value);
        }

        return new BossDamagePacket(bossBarId, entityId, entityName, currentHP, maxHP,
                totalHealthLayers, remainingHealthLayers, layersExpandHealthPool,
                playerDamages, viewerRank, viewerAppended);
    }

    /**
     * Runs when the payload arrives on the client; ctx is not used.
     */
    public static void handle(BossDamagePacket msg, IPayloadContext ctx) {
        BossDamageClientData.updateBossData(
                msg.bossBarId,
                msg.entityId,
                msg.entityName,
                msg.currentHP,
                msg.maxHP,
                msg.totalHealthLayers,
                msg.remainingHealthLayers,
                msg.layersExpandHealthPool,
                msg.playerDamages,
                msg.viewerRank,
                msg.viewerAppended
        );
    }
}
