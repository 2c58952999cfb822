/* Stand-in for the game server's API, not the server itself: told when an entity matching its query is added to or removed from a store. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class RefSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    /** Entities this system is told about; null matches every entity. */
    public abstract Query<ECS_TYPE> getQuery();

    /** After the entity and its components are in the store. */
    public abstract void onEntityAdded(Ref<ECS_TYPE> ref, AddReason reason, Store<ECS_TYPE> store,
                                       CommandBuffer<ECS_TYPE> commandBuffer);

    /** Before the entity leaves the store; its components are still readable. */
    public abstract void onEntityRemove(Ref<ECS_TYPE> ref, RemoveReason reason, Store<ECS_TYPE> store,
                                        CommandBuffer<ECS_TYPE> commandBuffer);
}
