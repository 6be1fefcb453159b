/*
 * Sets the client debug mode from a single mode number, which encode and decode carry as one byte
 * and handle hands to SolsDICommand.setClientDebugMode.
 */
package com.valnevan.network;

import com.valnevan.command.SolsDICommand;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client packet to set client-side debug mode
 */
public class DebugModePacket implements CustomPacketPayload {

    public static final Type<DebugModePacket> TYPE = DamageIndicatorNetwork.type("debug_mode");

    public static final StreamCodec<RegistryFriendlyByteBuf, DebugModePacket> STREAM_CODEC = StreamCodec.ofMember(
        DebugModePacket::encode,
        DebugModePacket::decode
    );

    /**
     * Fits in one byte on the wire; see encode for the range that survives.
     */
    private final int mode;

    public DebugModePacket(int mode) {
        this.mode = mode;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * writeByte keeps only the low eight bits and readByte returns them sign-extended, so only
     * modes from -128 to 127 arrive unchanged; 200, for instance, decodes as -56.
     */
    public static void encode(DebugModePacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.mode);
    }

    public static DebugModePacket decode(FriendlyByteBuf buffer) {
        return new DebugModePacket(buffer.readByte());
    }

    public static void handle(DebugModePacket packet, IPayloadContext context) {
        SolsDICommand.setClientDebugMode(packet.mode);
    }
}
