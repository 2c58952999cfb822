/* Stand-in for the game server's API, not the server itself: a world has started (its thread runs). */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

public class StartWorldEvent {
    private final World world;

    public StartWorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
