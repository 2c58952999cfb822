/* Stand-in for the game server's API, not the server itself: an event location in a player's wilderness: picks one player's wilderness and keeps its places within the configured distances. */
package com.hypixel.hytale.builtin.adventure.wilderness.component;

import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.joml.Vector3i;

/**
 * {@link #find} runs {@link #collectWilderness} over the players with a Wilderness (synchronously),
 * which leaves the chosen one in {@link #selected}; the result is its places whose horizontal
 * distance from its origin lies in [MinDistance, MaxDistance] and whose height difference lies in
 * [MinVerticalDistance, MaxVerticalDistance].
 */
public class WildernessLocation extends EventLocation {
    private static final Query<EntityStore> QUERY = Query.and(PlayerRef.getComponentType(), Wilderness.getComponentType());

    protected Config config;
    /** The wilderness chosen so far during a find, or null. */
    protected Wilderness selected;
    protected int selectedBestScore;

    protected WildernessLocation() {
    }

    @Override
    public CompletableFuture<Vector3iList> find(Store<EntityStore> store) {
        selected = null;
        selectedBestScore = Integer.MIN_VALUE;
        store.forEachChunk(QUERY, this::collectWilderness);
        Wilderness chosen = selected;
        selected = null;
        Vector3iList out = new Vector3iList();
        if (chosen != null) {
            for (Vector3i place : chosen.getPositions()) {
                if (config.accepts(chosen.getOrigin(), place)) out.add(new Vector3i(place));
            }
        }
        return CompletableFuture.completedFuture(out);
    }

    /** Gives every player with a non-empty wilderness a random score and keeps the best. */
    protected void collectWilderness(ArchetypeChunk<EntityStore> table, CommandBuffer<EntityStore> buffer) {
        for (int i = 0; i < table.size(); i++) {
            Wilderness wilderness = table.getComponent(i, Wilderness.getComponentType());
            int score = ThreadLocalRandom.current().nextInt();
            if (wilderness != null && !wilderness.empty() && score > selectedBestScore) {
                selected = wilderness;
                selectedBestScore = score;
            }
        }
    }

    /** Distances in blocks; the squared ones stay negative until decoded. */
    public static class Config extends EventLocation.Config {
        public static final BuilderCodec<Config> CODEC = BuilderCodec.builder(Config.class, Config::new)
                .append(new KeyedCodec<>("MinDistance", Codec.DOUBLE), (c, v) -> c.minDistance = v, c -> c.minDistance).add()
                .append(new KeyedCodec<>("MaxDistance", Codec.DOUBLE), (c, v) -> c.maxDistance = v, c -> c.maxDistance).add()
                .append(new KeyedCodec<>("MinVerticalDistance", Codec.INTEGER), (c, v) -> c.minVerticalDistance = v, c -> c.minVerticalDistance).add()
                .append(new KeyedCodec<>("MaxVerticalDistance", Codec.INTEGER), (c, v) -> c.maxVerticalDistance = v, c -> c.maxVerticalDistance).add()
                .afterDecode(c -> {
                    c.minDistanceSq = c.minDistance * c.minDistance;
                    c.maxDistanceSq = c.maxDistance * c.maxDistance;
                })
                .build();

        private double minDistance = 0;
        private double maxDistance = 64;
        protected double minDistanceSq = -1;
        protected double maxDistanceSq = -1;
        protected int minVerticalDistance = 0;
        protected int maxVerticalDistance = 16;

        @Override
        public EventLocation create() {
            WildernessLocation location = new WildernessLocation();
            location.config = this;
            return location;
        }

        boolean accepts(Vector3i origin, Vector3i place) {
            double dx = place.x - origin.x;
            double dz = place.z - origin.z;
            double horizontal = dx * dx + dz * dz;
            int vertical = Math.abs(place.y - origin.y);
            return horizontal >= minDistanceSq && horizontal <= maxDistanceSq
                    && vertical >= minVerticalDistance && vertical <= maxVerticalDistance;
        }
    }
}
