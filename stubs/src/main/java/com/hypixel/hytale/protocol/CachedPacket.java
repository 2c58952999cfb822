/* Stand-in for the game server's API, not the server itself: a packet serialized once and sent as the same bytes to many clients. */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.packets.world.SetChunk;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the serialized body of one packet. Only {@link SetChunk} has a serialized form in this
 * stand-in; read it back with {@code SetChunk.toObject(segment, 0)} after {@link #serialize}.
 */
public final class CachedPacket<T extends ToClientPacket> implements ToClientPacket {
    private final Class<T> type;
    private final byte[] bytes;

    private CachedPacket(Class<T> type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    /** Serializes {@code packet} now; later changes to it do not reach the cached bytes. */
    @SuppressWarnings("unchecked")
    public static <T extends ToClientPacket> CachedPacket<T> cache(T packet) {
        if (!(packet instanceof SetChunk chunk)) {
            throw new IllegalArgumentException("no serialized form for " + packet.getClass().getName());
        }
        byte[] bytes = new byte[chunk.computeSize()];
        chunk.serialize(MemorySegment.ofArray(bytes), 0);
        return new CachedPacket<>((Class<T>) packet.getClass(), bytes);
    }

    public Class<T> getPacketType() {
        return type;
    }

    public int computeSize() {
        return bytes.length;
    }

    /** Copies the packet body to {@code out} at {@code offset}; returns the bytes written. */
    public int serialize(MemorySegment out, int offset) {
        MemorySegment.copy(bytes, 0, out, ValueLayout.JAVA_BYTE, offset, bytes.length);
        return bytes.length;
    }
}
