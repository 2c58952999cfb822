/* Stand-in for the game server's API, not the server itself: builds a world event's stage tree when its entity is added and keeps the world's WorldEventManager up to date. */
package com.hypixel.hytale.builtin.adventure.worldevents.system;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventManager;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class WorldEventInitSystem extends RefSystem<EntityStore> {
    @Override
    public Query<EntityStore> getQuery() {
        return WorldEvent.getComponentType();
    }

    /** Also for entities loaded from a save (AddReason.LOAD): a fresh tree, started at its root. */
    @Override
    public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        WorldEvent event = store.getComponent(ref, WorldEvent.getComponentType());
        if (event.root == null) {
            WorldEvent.Asset asset = WorldEvent.Asset.getAssetMap().getAsset(event.asset);
            event.root = asset == null ? null : asset.createTree();
            event.stage = event.root;
        }
        store.getResource(WorldEventManager.getResourceType()).track(event.uuid, ref);
    }

    @Override
    public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        WorldEvent event = store.getComponent(ref, WorldEvent.getComponentType());
        store.getResource(WorldEventManager.getResourceType()).untrack(event.uuid, ref);
    }
}
