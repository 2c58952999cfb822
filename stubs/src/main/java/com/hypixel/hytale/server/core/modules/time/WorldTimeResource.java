/* Stand-in for the game server's API, not the server itself: a world's running game clock, advanced by the world's ticks unless time is paused. */
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

public class WorldTimeResource implements Resource<EntityStore> {
    /** Game seconds that pass per real second while time runs. */
    public static final double GAME_SECONDS_PER_SECOND = 60.0;

    private static final ResourceType<EntityStore, WorldTimeResource> TYPE =
            EntityStore.REGISTRY.registerResource(WorldTimeResource.class, WorldTimeResource::new);

    private Instant gameTime = Instant.EPOCH;
    private double carryNanos;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return gameTime;
    }

    /** Sets the clock of {@code world} (whose entity store is {@code store}). */
    public void setGameTime(Instant gameTime, World world, Store<EntityStore> store) {
        this.gameTime = gameTime;
        this.carryNanos = 0;
    }

    /** Advances the clock by {@code dt} real seconds (called by the world's tick while time is not paused). */
    public void advance(float dt) {
        carryNanos += dt * GAME_SECONDS_PER_SECOND * 1e9;
        long whole = (long) carryNanos;
        carryNanos -= whole;
        gameTime = gameTime.plusNanos(whole);
    }
}
