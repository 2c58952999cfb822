/* Stand-in for the game server's API, not the server itself: the action that starts another world event; also the way any code starts one. */
package com.hypixel.hytale.builtin.adventure.worldevents.action;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventManager;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class EventStartAction implements EventAction {
    public static final BuilderCodec<EventStartAction> CODEC = BuilderCodec.builder(EventStartAction.class, EventStartAction::new)
            .append(new KeyedCodec<>("Event", Codec.STRING), (a, v) -> a.event = v, a -> a.event).add()
            .build();

    private String event;

    @Override
    public boolean apply(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer, WorldEvent worldEvent) {
        return startEvent(commandBuffer.getStore(), new WorldEventRecord(null, event, false)) != null;
    }

    /**
     * Adds the event's entity to the store now, on the calling (world) thread: its stage tree and
     * the locations of its conditions are created before this returns. Null when the asset is
     * unknown, the record's id already runs, or a non-repeatable asset already runs.
     */
    public static WorldEvent startEvent(Store<EntityStore> store, WorldEventRecord record) {
        if (WorldEvent.Asset.getAssetMap().getAsset(record.event()) == null) return null;
        WorldEventManager manager = store.getResource(WorldEventManager.getResourceType());
        if (record.id() != null && manager.getEvent(record.id()) != null) return null;
        if (!record.repeatable()) {
            boolean[] running = {false};
            manager.forEach(running, (e, out) -> out[0] |= record.event().equals(e.asset));
            if (running[0]) return null;
        }
        WorldEvent event = new WorldEvent(record.id() != null ? record.id() : UUID.randomUUID(), record.event());
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(WorldEvent.getComponentType(), event);
        store.addEntity(holder, AddReason.SPAWN);
        return event;
    }
}
