/* Stand-in for the game server's API, not the server itself: chunk coordinate arithmetic (32-block chunks). */
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    /** Packs chunk column coordinates into one key: x in the high 32 bits, z in the low 32 bits. */
    public static long indexChunk(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
