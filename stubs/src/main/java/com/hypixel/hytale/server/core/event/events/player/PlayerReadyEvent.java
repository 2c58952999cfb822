/* Stand-in for the game server's API, not the server itself: a player's entity is in a world and ready (after joining or changing world). */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerReadyEvent {
    private final Ref<EntityStore> ref;
    private final Player player;

    public PlayerReadyEvent(Ref<EntityStore> ref, Player player) {
        this.ref = ref;
        this.player = player;
    }

    /** The player's entity. */
    public Ref<EntityStore> getPlayerRef() {
        return ref;
    }

    public Player getPlayer() {
        return player;
    }
}
