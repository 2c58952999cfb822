/* Stand-in for the game server's API, not the server itself: a condition of a world event's fork; created per event from its config. */
package com.hypixel.hytale.builtin.adventure.worldevents.condition;

import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public interface EventCondition {
    /** Checked each tick while the event is at the fork's stage (world thread). */
    boolean test(Ref<EntityStore> ref, Store<EntityStore> store, WorldEvent event);

    /** A condition as written in an event asset. */
    abstract class Config {
        /** Condition configs by type name ("Type"); "Location" is built in. */
        public static final CodecMapCodec<Config> TYPE_CODEC = new CodecMapCodec<>();

        static {
            TYPE_CODEC.register("Location", LocationCondition.Config.class, LocationCondition.Config.CODEC);
        }

        /** A fresh condition for one event. */
        public abstract EventCondition create();
    }
}
