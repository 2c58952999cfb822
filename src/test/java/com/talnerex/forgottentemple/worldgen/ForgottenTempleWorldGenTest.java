/*
 * Tests the temple generator as the plugin registers it: decoded by its type name from a world's
 * generator settings, it gives the chunk holding the spawn column a 3x3 pad one block below the
 * spawn point and nothing else, leaves the next chunk empty, and names that one spawn point.
 */
package com.talnerex.forgottentemple.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgottenTempleWorldGenTest {

    @TempDir
    Path root;

    private static GeneratedBlockChunk generate(IWorldGen generator, int chunkX, int chunkZ) {
        return generator.generate(0, ChunkUtil.indexChunk(chunkX, chunkZ), chunkX, chunkZ)
                .getFuture().join().getBlockChunk();
    }

    @Test
    void theSpawnChunkHoldsOnlyAPadBelowTheOneSpawnPoint() {
        // Registered before the generator first resolves its ids.
        int bedrock = BlockType.register(new BlockType("Rock_Bedrock", null));
        int exterior = Environment.getAssetMap().register("Env_Forgotten_Temple_Exterior",
                new Environment("Env_Forgotten_Temple_Exterior"));
        try (TempleServer server = TempleServer.boot(root)) {
            IWorldGen generator = IWorldGenProvider.CODEC
                    .decode(new BsonDocument("Type", new BsonString("ForgottenTemple"))).getGenerator();

            Transform[] spawns = generator.getSpawnPoints(3);
            assertEquals(1, spawns.length);
            Vector3d spawn = spawns[0].getPosition();
            int x = (int) Math.floor(spawn.x);
            int y = (int) spawn.y;
            int z = (int) Math.floor(spawn.z);
            GeneratedBlockChunk chunk = generate(generator, x >> 5, z >> 5);

            int blocks = 0;
            for (int sy : chunk.getSectionYs()) {
                for (int cell = 0; cell < 32 * 32 * 32; cell++) {
                    int by = sy << 5 | cell >> 10;
                    int bx = cell & 31;
                    int bz = cell >> 5 & 31;
                    if (chunk.getBlock(bx, by, bz) != 0) {
                        blocks++;
                        assertEquals(bedrock, chunk.getBlock(bx, by, bz));
                        assertEquals(y - 1, by);
                        assertTrue(Math.abs(bx - (x & 31)) <= 1 && Math.abs(bz - (z & 31)) <= 1, bx + "," + bz);
                    }
                }
            }
            assertEquals(9, blocks);
            assertEquals(exterior, chunk.getEnvironmentColumn(31, 0));
            assertTrue(generate(generator, (x >> 5) + 1, z >> 5).getSectionYs().isEmpty());
            // A chunk no longer wanted is not generated.
            assertNull(generator.generate(0, 0L, 0, 0, index -> false, null).join());
        }
    }
}
