/*
 * Answers whether a SetChunk, ServerSetBlock or ServerSetBlocks packet, or an encoded SetChunk
 * buffer, belongs to grid 0. The handles are looked up once during static initialisation; a null
 * handle means the field or method could not be found, and every check then answers true. A read
 * that throws while decoding an encoded buffer also answers true, so any uncertainty falls on the
 * main-grid side.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.protocol.packets.world.ServerSetBlock;
import com.hypixel.hytale.protocol.packets.world.ServerSetBlocks;
import com.hypixel.hytale.protocol.packets.world.SetChunk;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;

import javax.annotation.Nonnull;

// Tells whether a chunk packet targets the main chunk grid (chunkGridNetworkId == 0).
final class ViewGrid {
    private ViewGrid() {}

    // The field is resolved reflectively so this class still loads on servers whose protocol
    // lacks it; there every packet counts as main grid traffic.
    private static final VarHandle SET_CHUNK = field(SetChunk.class);
    private static final VarHandle SET_BLOCK = field(ServerSetBlock.class);
    private static final VarHandle SET_BLOCKS = field(ServerSetBlocks.class);
    // Reads the field straight from an encoded SetChunk buffer, before a packet object exists.
    private static final MethodHandle CACHED;

    static {
        MethodHandle handle = null;
        try {
            handle = MethodHandles.publicLookup().findStatic(SetChunk.class,
                "getChunkGridNetworkId", MethodType.methodType(int.class, MemorySegment.class, int.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            // field absent: every packet is main grid traffic
        }
        CACHED = handle;
    }

    /**
     * publicLookup only finds public members, so a non-public field also yields null.
     */
    private static VarHandle field(Class<?> type) {
        try {
            return MethodHandles.publicLookup().findVarHandle(type, "chunkGridNetworkId", int.class);
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null; // field absent: every packet is main grid traffic
        }
    }

    static boolean isMain(@Nonnull SetChunk packet) {
        // The VarHandle read returns the packet's int field, which is compared against 0.
        return SET_CHUNK == null || (int) SET_CHUNK.get(packet) == 0;
    }

    static boolean isMain(@Nonnull ServerSetBlock packet) {
        return SET_BLOCK == null || (int) SET_BLOCK.get(packet) == 0;
    }

    static boolean isMain(@Nonnull ServerSetBlocks packet) {
        return SET_BLOCKS == null || (int) SET_BLOCKS.get(packet) == 0;
    }

    static boolean isMain(@Nonnull MemorySegment setChunk) {
        if (CACHED == null) {
            return true;
        }
        try {
            return (int) CACHED.invokeExact(setChunk, 0) == 0;
        } catch (Throwable t) {
            return true; // unreadable: treat as main grid
        }
    }
}
