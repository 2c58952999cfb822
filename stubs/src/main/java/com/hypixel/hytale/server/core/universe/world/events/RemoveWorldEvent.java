/* Stand-in for the game server's API, not the server itself: a world is about to be removed from the universe. */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

public class RemoveWorldEvent {
    /** Why the world goes: asked for (GENERAL) or after a failure (EXCEPTIONAL). */
    public enum RemovalReason {
        GENERAL,
        EXCEPTIONAL
    }

    private final World world;
    private final RemovalReason removalReason;

    public RemoveWorldEvent(World world, RemovalReason removalReason) {
        this.world = world;
        this.removalReason = removalReason;
    }

    public World getWorld() {
        return world;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }
}
