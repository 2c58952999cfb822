/* Stand-in for the game server's API, not the server itself: an entity's queue of crafts. */
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/** World thread. */
public class CraftingManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, CraftingManager> TYPE =
            EntityStore.REGISTRY.registerComponent(CraftingManager.class, CraftingManager::new);

    private final List<CraftingRecipe> queue = new ArrayList<>();

    public static ComponentType<EntityStore, CraftingManager> getComponentType() {
        return TYPE;
    }

    /**
     * Invokes {@link CraftRecipeEvent.Pre} on the entity and queues the recipe unless a system
     * cancelled it; true if queued.
     */
    public boolean queueCraft(Ref<EntityStore> ref, Store<EntityStore> store, CraftingRecipe recipe) {
        CraftRecipeEvent.Pre pre = new CraftRecipeEvent.Pre(recipe);
        store.invoke(ref, pre);
        if (pre.isCancelled()) return false;
        queue.add(recipe);
        return true;
    }

    public int getRemainingQueueSize() {
        return queue.size();
    }

    /** Drops every queued craft; true if there was any. */
    public boolean cancelAllCrafting(Ref<EntityStore> ref, Store<EntityStore> store) {
        boolean any = !queue.isEmpty();
        queue.clear();
        return any;
    }
}
