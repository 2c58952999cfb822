/* Stand-in for the game server's API, not the server itself: a world's trigger volumes and the queue of their events. */
package com.hypixel.hytale.builtin.triggervolumes.manager;

import com.hypixel.hytale.builtin.triggervolumes.effect.SignalTag;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEventType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

/** Volumes are added by the launcher or a test; enqueued events wait in order until drained. */
public class TriggerVolumeManager implements Resource<EntityStore> {
    /** The actor of events that no entity caused. */
    public static final UUID ENVIRONMENT_ACTOR_UUID = new UUID(0L, 0L);

    private final List<VolumeEntry> volumes = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<VolumeEvent> events = new ConcurrentLinkedQueue<>();

    /** An event waiting to be handled by its volume. */
    public record VolumeEvent(TriggerEventType type, Ref<EntityStore> actor, UUID actorUuid, String volumeId,
                              List<SignalTag> tags, Vector3d position, String sourceVolumeId) {
    }

    public void addVolume(VolumeEntry volume) {
        volumes.add(volume);
    }

    /** The volumes carrying the asset tag with that index. */
    public List<VolumeEntry> getVolumesByTag(int tagIndex) {
        List<VolumeEntry> out = new ArrayList<>();
        for (VolumeEntry volume : volumes) {
            if (volume.hasTag(tagIndex)) out.add(volume);
        }
        return out;
    }

    /**
     * Queues an event for the volume {@code volumeId}.
     *
     * @param actor          the entity that caused it, or null
     * @param sourceVolumeId the volume that relayed it, or null
     */
    public void enqueueVolumeEvent(TriggerEventType type, Ref<EntityStore> actor, UUID actorUuid, String volumeId,
                                   List<SignalTag> tags, Vector3d position, String sourceVolumeId) {
        events.add(new VolumeEvent(type, actor, actorUuid, volumeId, List.copyOf(tags), position, sourceVolumeId));
    }

    /** Takes the queued events, oldest first. */
    public List<VolumeEvent> drainEvents() {
        List<VolumeEvent> out = new ArrayList<>();
        for (VolumeEvent e; (e = events.poll()) != null; ) out.add(e);
        return out;
    }
}
