/* Stand-in for the game server's API, not the server itself: a player is connecting; the entity is still a holder, not yet in a store. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Fired through the async chain; listeners may change the holder's components before the entity is added. */
public class PlayerConnectEvent {
    private final Holder<EntityStore> holder;
    private final PlayerRef playerRef;
    private final World world;

    public PlayerConnectEvent(Holder<EntityStore> holder, PlayerRef playerRef, World world) {
        this.holder = holder;
        this.playerRef = playerRef;
        this.world = world;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** The world the player will be added to. */
    public World getWorld() {
        return world;
    }
}
