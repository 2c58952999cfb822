/* Stand-in for the game server's API, not the server itself: the packet carrying one 32^3 chunk section to a client. */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.ToClientPacket;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

/**
 * One chunk section: section coordinates, the packed cells in {@link #data} and two light arrays.
 * Serialized body (little-endian): x, y, z, chunkGridNetworkId as 4-byte ints, then data,
 * localLight and globalLight, each as a 4-byte length (-1 for null) followed by its bytes.
 */
public class SetChunk implements ToClientPacket {
    private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
    private static final int FIXED = 16;

    public int x;
    public int y;
    public int z;
    /** 0 for the world's main chunk grid. */
    public int chunkGridNetworkId;
    public byte[] data;
    public byte[] localLight;
    public byte[] globalLight;

    public SetChunk(int x, int y, int z, byte[] data, byte[] localLight, byte[] globalLight) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.localLight = localLight;
        this.globalLight = globalLight;
    }

    /** Shallow copy: the arrays are shared with {@code other}. */
    public SetChunk(SetChunk other) {
        this(other.x, other.y, other.z, other.data, other.localLight, other.globalLight);
        this.chunkGridNetworkId = other.chunkGridNetworkId;
    }

    public int computeSize() {
        return FIXED + arraySize(data) + arraySize(localLight) + arraySize(globalLight);
    }

    /** Writes the body at {@code offset}; returns the number of bytes written. */
    public int serialize(MemorySegment out, int offset) {
        out.set(INT, offset, x);
        out.set(INT, offset + 4, y);
        out.set(INT, offset + 8, z);
        out.set(INT, offset + 12, chunkGridNetworkId);
        int at = offset + FIXED;
        at = writeArray(out, at, data);
        at = writeArray(out, at, localLight);
        at = writeArray(out, at, globalLight);
        return at - offset;
    }

    public static int getX(MemorySegment in, int offset) {
        return in.get(INT, offset);
    }

    public static int getY(MemorySegment in, int offset) {
        return in.get(INT, offset + 4);
    }

    public static int getZ(MemorySegment in, int offset) {
        return in.get(INT, offset + 8);
    }

    public static int getChunkGridNetworkId(MemorySegment in, int offset) {
        return in.get(INT, offset + 12);
    }

    /** Reads a body written by {@link #serialize}. */
    public static SetChunk toObject(MemorySegment in, int offset) {
        long[] at = {offset + FIXED};
        SetChunk packet = new SetChunk(getX(in, offset), getY(in, offset), getZ(in, offset),
                readArray(in, at), readArray(in, at), readArray(in, at));
        packet.chunkGridNetworkId = getChunkGridNetworkId(in, offset);
        return packet;
    }

    private static int arraySize(byte[] array) {
        return 4 + (array == null ? 0 : array.length);
    }

    private static int writeArray(MemorySegment out, int at, byte[] array) {
        out.set(INT, at, array == null ? -1 : array.length);
        if (array == null) {
            return at + 4;
        }
        MemorySegment.copy(array, 0, out, ValueLayout.JAVA_BYTE, at + 4, array.length);
        return at + 4 + array.length;
    }

    private static byte[] readArray(MemorySegment in, long[] at) {
        int length = in.get(INT, at[0]);
        at[0] += 4;
        if (length < 0) {
            return null;
        }
        byte[] array = new byte[length];
        MemorySegment.copy(in, ValueLayout.JAVA_BYTE, at[0], array, 0, length);
        at[0] += length;
        return array;
    }
}
