/* Stand-in for the game server's API, not the server itself: something a world event does when one of its forks is taken. */
package com.hypixel.hytale.builtin.adventure.worldevents.action;

import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public interface EventAction {
    /** Actions by type name ("Type"); "StartEvent" is built in. */
    CodecMapCodec<EventAction> TYPE_CODEC = new CodecMapCodec<EventAction>()
            .register("StartEvent", EventStartAction.class, EventStartAction.CODEC);

    /** Runs on the world thread for the event's entity {@code ref}; true when it did its work. */
    boolean apply(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer, WorldEvent worldEvent);
}
