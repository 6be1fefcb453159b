// Stand-in for Minecraft: a byte buffer with the game's encodings (VarInt, length-prefixed UTF-8, UUID).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) writeByte(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = (value << 8) | (readByte() & 0xFF);
        return value;
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Only the encoded byte count is checked, with IllegalStateException; Minecraft also
        // rejects more than 32767 characters and throws Netty's EncoderException.
        if (bytes.length > 32767 * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded)");
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    /**
     * Limit failures throw IllegalStateException here and an overrun IndexOutOfBoundsException;
     * Minecraft throws Netty's DecoderException.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0 || readerIndex + length > writerIndex) throw new IndexOutOfBoundsException("String of " + length + " bytes does not fit");
        String value = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeInt((int) (uuid.getMostSignificantBits() >>> 32)).writeInt((int) uuid.getMostSignificantBits());
        return writeInt((int) (uuid.getLeastSignificantBits() >>> 32)).writeInt((int) uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        long most = ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
        long least = ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
        return new UUID(most, least);
    }
}
