/* Stand-in for the game server's API, not the server itself: per-world resource: the world events running in it, by uuid. */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Kept by WorldEventInitSystem as event entities are added and removed. */
public class WorldEventManager implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, WorldEventManager> TYPE =
            EntityStore.REGISTRY.registerResource(WorldEventManager.class, WorldEventManager::new);

    private final Map<UUID, Ref<EntityStore>> events = new ConcurrentHashMap<>();

    public static ResourceType<EntityStore, WorldEventManager> getResourceType() {
        return TYPE;
    }

    /** The entity of the running event with that uuid, or null (any thread). */
    public Ref<EntityStore> getEvent(UUID uuid) {
        Ref<EntityStore> ref = events.get(uuid);
        return ref != null && ref.isValid() ? ref : null;
    }

    /** Calls {@code consumer} with each running event and {@code argument}. World thread. */
    public <A> void forEach(A argument, BiConsumer<WorldEvent, A> consumer) {
        for (Ref<EntityStore> ref : events.values()) {
            WorldEvent event = ref.isValid() ? ref.getStore().getComponent(ref, WorldEvent.getComponentType()) : null;
            if (event != null) consumer.accept(event, argument);
        }
    }

    public void track(UUID uuid, Ref<EntityStore> ref) {
        events.put(uuid, ref);
    }

    public void untrack(UUID uuid, Ref<EntityStore> ref) {
        events.remove(uuid, ref);
    }
}
