/* Stand-in for the game server's API, not the server itself: where a world places a player that arrives. */
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ISpawnProvider {
    /** Decodes a world config's "SpawnProvider" document; its "Type" names the provider. */
    CodecMapCodec<ISpawnProvider> CODEC = new CodecMapCodec<>("Type");

    /** The spawn transform for the player in the world (may complete with null). */
    CompletableFuture<Transform> getSpawnPointAsync(World world, UUID playerUuid);
}
