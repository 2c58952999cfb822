/* Stand-in for the game server's API, not the server itself: the chunk sections one player has been sent. */
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sections are sent as the section's cached SetChunk through the player's packet handler (so the
 * outbound filters see them). What was sent in an earlier world no longer counts once the player
 * is in another one.
 */
public class ChunkTracker {
    private record Key(UUID world, int x, int y, int z) {
    }

    private final PlayerRef player;
    private final Set<Key> loaded = ConcurrentHashMap.newKeySet();

    public ChunkTracker(PlayerRef player) {
        this.player = player;
    }

    /**
     * Sends the section at section coordinates x, y, z of the player's world (loading it empty if
     * needed) and counts it as loaded by the player. World thread; false when the player is in no
     * loaded world.
     */
    public boolean send(int x, int y, int z) {
        UUID uuid = player.getWorldUuid();
        World world = world(uuid);
        if (world == null) {
            return false;
        }
        WorldChunk column = WorldChunk.load(world.getChunkStore(), x, z);
        loaded.add(new Key(uuid, x, y, z));
        player.getPacketHandler().write(column.getSection(y).getCachedPacket());
        return true;
    }

    /** Whether the player holds that section of the world it is in now. */
    public boolean isLoaded(int x, int y, int z) {
        UUID world = player.getWorldUuid();
        return world != null && loaded.contains(new Key(world, x, y, z));
    }

    /**
     * When the player holds that section, drops it and queues sending it again on the world
     * thread (with the section's cells as they are then); otherwise does nothing.
     */
    public void removeForReload(int x, int y, int z) {
        UUID uuid = player.getWorldUuid();
        World world = world(uuid);
        if (world != null && loaded.remove(new Key(uuid, x, y, z))) {
            world.execute(() -> send(x, y, z));
        }
    }

    private static World world(UUID uuid) {
        Universe universe = Universe.get();
        return uuid == null || universe == null ? null : universe.getWorld(uuid);
    }
}
