/* Stand-in for the game server's API, not the server itself: where a world event may take place: finds candidate block positions in a world. */
package com.hypixel.hytale.builtin.adventure.worldevents.condition.location;

import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class EventLocation {
    /** The candidate positions (possibly none) in the store's world. World thread. */
    public abstract CompletableFuture<Vector3iList> find(Store<EntityStore> store);

    /** A location as written in an event asset; {@link #create} makes one per event. */
    public abstract static class Config {
        /** Location configs by type name ("Type"); plugins register theirs. */
        public static final CodecMapCodec<Config> TYPE_CODEC = new CodecMapCodec<>();

        public abstract EventLocation create();
    }
}
