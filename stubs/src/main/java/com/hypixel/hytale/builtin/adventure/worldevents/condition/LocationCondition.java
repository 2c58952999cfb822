/* Stand-in for the game server's API, not the server itself: a condition met once its location finds a place; the place becomes the event's LocationContext. */
package com.hypixel.hytale.builtin.adventure.worldevents.condition;

import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.context.LocationContext;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

/** Searches again after a search that found nothing; once met it stays met. */
public class LocationCondition implements EventCondition {
    private final EventLocation location;
    private CompletableFuture<Vector3iList> search;
    private boolean found;

    public LocationCondition(EventLocation location) {
        this.location = location;
    }

    @Override
    public boolean test(Ref<EntityStore> ref, Store<EntityStore> store, WorldEvent event) {
        if (found) return true;
        if (search == null) search = location.find(store);
        if (!search.isDone()) return false;
        Vector3iList places = search.isCompletedExceptionally() ? null : search.join();
        search = null;
        if (places == null || places.isEmpty()) return false;
        event.context.add(new LocationContext(places.get(ThreadLocalRandom.current().nextInt(places.size()))));
        found = true;
        return true;
    }

    /** {"Type": "Location", "Location": {an EventLocation config}}. */
    public static class Config extends EventCondition.Config {
        public static final BuilderCodec<Config> CODEC = BuilderCodec.builder(Config.class, Config::new)
                .append(new KeyedCodec<>("Location", EventLocation.Config.TYPE_CODEC), (c, v) -> c.location = v, c -> c.location).add()
                .build();

        private EventLocation.Config location;

        @Override
        public EventCondition create() {
            return new LocationCondition(location.create());
        }
    }
}
