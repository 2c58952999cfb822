/* Stand-in for the game server's API, not the server itself: handles an event invoked on a whole store. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

public abstract class WorldEventSystem<ECS_TYPE, EventType extends EcsEvent> implements ISystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected WorldEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    public abstract void handle(Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer, EventType event);
}
