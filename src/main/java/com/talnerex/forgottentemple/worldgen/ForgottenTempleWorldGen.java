/*
 * Generates a world whose chunks get no blocks except a 3×3 platform under a fixed spawn point.
 * Every chunk receives the same tint and environment on all 32×32 columns, and only the chunk
 * holding the spawn column also gets the pad. Both generate overloads go through generateChunk,
 * which resolves the environment and block ids once into static fields shared by every generator
 * instance. getSpawnPoints returns a single transform at the spawn point whatever count is asked
 * for.
 */
package com.talnerex.forgottentemple.worldgen;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;
import com.hypixel.hytale.server.core.work.WorkItem;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ForgottenTempleWorldGen implements IWorldGen {

    /**
     * Spawn column in world block coordinates; the pad is written at SPAWN_Y - 1.
     */
    private static final int SPAWN_X = 5095;
    private static final int SPAWN_Y = 169;
    private static final int SPAWN_Z = 4983;
    /**
     * Looked up once; getBlockIdOrUnknown supplies a fallback id when the key is not found.
     */
    private static final String SPAWN_BLOCK_KEY = "Rock_Bedrock";
    private static final String ENVIRONMENT_KEY = "Env_Forgotten_Temple_Exterior";
    private static final int TEMPLE_TINT_COLOR = 0xFF5B9E28;
    /**
     * -1 means not yet resolved; volatile so the unlocked check in ensureIdsResolved sees values
     * written under the lock.
     */
    private static volatile int environmentId = -1;
    private static volatile int spawnBlockId = -1;

    @Nonnull
    @Override
    public WorkItem<GeneratedChunk> generate(int seed, long index, int chunkX, int chunkZ) {
        // The seed is not used; the chunk is built on the calling thread and wrapped as already
        // complete.
        return WorkItem.completed(this.generateChunk(null, index, chunkX, chunkZ));
    }

    @Nonnull
    @Override
    public CompletableFuture<GeneratedChunk> generate(int seed, long index, int chunkX, int chunkZ,
                                                      @Nullable LongPredicate stillNeeded,
                                                      @Nullable Long2FloatFunction priority) {
        // supplyAsync with no executor runs generateChunk on the common ForkJoinPool.
        return CompletableFuture.<GeneratedChunk>supplyAsync(
                () -> this.generateChunk(stillNeeded, index, chunkX, chunkZ));
    }

    private GeneratedChunk generateChunk(LongPredicate stillNeeded, long index, int chunkX, int chunkZ) {
        // A chunk no longer needed yields a null result instead of a chunk.
        if (stillNeeded != null && !stillNeeded.test(index)) {
            return null;
        }
        GeneratedChunk chunk = new GeneratedChunk();
        GeneratedBlockChunk blockChunk = chunk.getBlockChunk();
        blockChunk.setCoordinates(index, chunkX, chunkZ);
        // Must run before the column loop, which writes environmentId into every column.
        this.ensureIdsResolved();
        for (int localX = 0; localX < 32; localX++) {
            for (int localZ = 0; localZ < 32; localZ++) {
                blockChunk.setTint(localX, localZ, TEMPLE_TINT_COLOR);
                blockChunk.setEnvironmentColumn(localX, localZ, environmentId);
            }
        }

        // Spawn platform: a 3×3 pad one block below the spawn point, written
        // by whichever chunk contains the spawn column.
        int chunkMinX = chunkX * 32;
        int chunkMinZ = chunkZ * 32;
        // Example: with the spawn constants this matches only chunkX 159 (min 5088) and chunkZ 155
        // (min 4960), giving local spawn 7, 23.
        if (SPAWN_X >= chunkMinX && SPAWN_X < chunkMinX + 32
                && SPAWN_Z >= chunkMinZ && SPAWN_Z < chunkMinZ + 32) {
            int localSpawnX = SPAWN_X - chunkMinX;
            int localSpawnZ = SPAWN_Z - chunkMinZ;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int lx = localSpawnX + dx;
                    int lz = localSpawnZ + dz;
                    // Keeps a pad near a chunk edge inside this chunk; at local 7, 23 all nine
                    // cells pass.
                    if (lx >= 0 && lx < 32 && lz >= 0 && lz < 32) {
                        blockChunk.setBlock(lx, SPAWN_Y - 1, lz, spawnBlockId, 0, 0);
                    }
                }
            }
        }

        return chunk;
    }

    private void ensureIdsResolved() {
        // Double-checked: the unlocked test skips the lock once resolved, and the inner test stops
        // two threads from resolving twice.
        if (environmentId < 0) {
            synchronized (ForgottenTempleWorldGen.class) {
                if (environmentId < 0) {
                    int environment = Environment.getAssetMap().getIndex(ENVIRONMENT_KEY);
                    if (environment < 0) {
                        // Falls back to the void environment when the temple environment asset is
                        // missing.
                        environment = Environment.getAssetMap().getIndex("Env_Default_Void");
                    }
                    int spawnBlock = BlockType.getBlockIdOrUnknown(
                            SPAWN_BLOCK_KEY,
                            "Failed to find block key {0}, using fallback for spawn platform");
                    // Written before environmentId, which is the flag the unlocked check reads, so
                    // a thread that sees it set also sees spawnBlockId.
                    spawnBlockId = spawnBlock;
                    environmentId = environment;
                }
            }
        }
    }

    @Nonnull
    @Override
    public Transform[] getSpawnPoints(int count) {
        // X and Y are the spawn constants and Z is half a block further in; count is not used.
        return new Transform[] { new Transform(SPAWN_X, SPAWN_Y, 4983.5, 0.0F, (float) (Math.PI / 2), 0.0F) };
    }

    @Nullable
    @Override
    public WorldGenTimingsCollector getTimings() {
        // No generation timings are collected.
        return null;
    }
}
