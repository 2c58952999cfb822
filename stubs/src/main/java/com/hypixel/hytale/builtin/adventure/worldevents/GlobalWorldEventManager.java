/* Stand-in for the game server's API, not the server itself: starts and stops the universe's global world events (run in the default world) by their configured id. */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStartAction;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The events are the records of the default world's {@link WorldEventsConfig}; the work runs on that world's thread. */
public final class GlobalWorldEventManager {
    private static final Set<UUID> STARTING = ConcurrentHashMap.newKeySet();

    private GlobalWorldEventManager() {
    }

    /** Queues the start of the event configured under {@code id}; false when it is unknown, running or already starting. */
    public static boolean startEvent(UUID id) {
        World world = defaultWorld();
        GameplayConfig gameplay = world == null ? null : world.getGameplayConfig();
        WorldEventsConfig config = gameplay == null ? null : gameplay.getPluginConfig().get(WorldEventsConfig.class);
        WorldEventRecord record = config == null ? null : config.getEvent(id);
        if (record == null) return false;
        Store<EntityStore> store = world.getEntityStore().getStore();
        if (store.getResource(WorldEventManager.getResourceType()).getEvent(id) != null || !STARTING.add(id)) {
            return false;
        }
        world.execute(() -> {
            try {
                EventStartAction.startEvent(store, record);
            } finally {
                STARTING.remove(id);
            }
        });
        return true;
    }

    /** Queues the removal of the running event with that id, if any. */
    public static void stopEvent(UUID id) {
        World world = defaultWorld();
        if (world == null) return;
        Store<EntityStore> store = world.getEntityStore().getStore();
        world.execute(() -> {
            Ref<EntityStore> ref = store.getResource(WorldEventManager.getResourceType()).getEvent(id);
            if (ref != null) store.removeEntity(ref, RemoveReason.REMOVE);
        });
    }

    private static World defaultWorld() {
        Universe universe = Universe.get();
        return universe == null ? null : universe.getDefaultWorld();
    }
}
