/* Stand-in for the game server's API, not the server itself: handles an event invoked on one entity, if the entity matches the query. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityEventSystem<ECS_TYPE, EventType extends EcsEvent> implements ISystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    /** Entities this system handles events for; null matches every entity. */
    public abstract Query<ECS_TYPE> getQuery();

    /** Called with the entity at {@code index} of {@code chunk}. */
    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);
}
