/* Stand-in for the game server's API, not the server itself: a world generator producing chunk columns. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.work.WorkItem;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

public interface IWorldGen {
    /** Generates the chunk column (index as ChunkUtil.indexChunk(chunkX, chunkZ)). */
    WorkItem<GeneratedChunk> generate(int seed, long index, int chunkX, int chunkZ);

    /**
     * Generates asynchronously; {@code stillNeeded} tells whether the chunk is still wanted (the
     * result may be null when not) and {@code priority} ranks pending chunks. Both may be null.
     */
    CompletableFuture<GeneratedChunk> generate(int seed, long index, int chunkX, int chunkZ,
            LongPredicate stillNeeded, Long2FloatFunction priority);

    /** Up to {@code count} spawn points. */
    Transform[] getSpawnPoints(int count);

    /** The generator's timings, or null when it collects none. */
    WorldGenTimingsCollector getTimings();
}
