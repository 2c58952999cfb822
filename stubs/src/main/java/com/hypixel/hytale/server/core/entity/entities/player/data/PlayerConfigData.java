/* Stand-in for the game server's API, not the server itself: what is saved about a player between sessions (the world they were last in). */
package com.hypixel.hytale.server.core.entity.entities.player.data;

public class PlayerConfigData {
    private volatile String world;

    /** The name of the world the player was last saved in, or null. */
    public String getWorld() {
        return world;
    }

    public void setWorld(String world) {
        this.world = world;
    }
}
