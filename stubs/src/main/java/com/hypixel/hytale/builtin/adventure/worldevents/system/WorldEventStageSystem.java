/* Stand-in for the game server's API, not the server itself: moves each world event along its stages: takes the first fork whose conditions all hold. */
package com.hypixel.hytale.builtin.adventure.worldevents.system;

import com.hypixel.hytale.builtin.adventure.worldevents.action.EventAction;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.EventCondition;
import com.hypixel.hytale.builtin.adventure.worldevents.event.Fork;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Taking a fork runs its actions, then moves to its next stage; a fork without one ends the event (entity removed). */
public class WorldEventStageSystem extends EntityTickingSystem<EntityStore> {
    @Override
    public Query<EntityStore> getQuery() {
        return WorldEvent.getComponentType();
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        WorldEvent event = chunk.getComponent(index, WorldEvent.getComponentType());
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (event == null || event.stage == null) return;
        for (Fork fork : event.stage.forks()) {
            if (holds(fork, ref, store, event)) {
                for (EventAction action : fork.actions()) action.apply(ref, commandBuffer, event);
                event.stage = fork.next();
                if (event.stage == null) commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
                return;
            }
        }
    }

    private static boolean holds(Fork fork, Ref<EntityStore> ref, Store<EntityStore> store, WorldEvent event) {
        for (EventCondition condition : fork.conditions()) {
            if (!condition.test(ref, store, event)) return false;
        }
        return true;
    }
}
