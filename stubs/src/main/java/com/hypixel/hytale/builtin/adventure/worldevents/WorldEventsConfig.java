/* Stand-in for the game server's API, not the server itself: gameplay plugin config of world events: the exclusion radius and the events known by id. */
package com.hypixel.hytale.builtin.adventure.worldevents;

import java.util.List;
import java.util.UUID;

/** @param exclusionRadius blocks around a running event within which no other event is placed */
public record WorldEventsConfig(int exclusionRadius, List<WorldEventRecord> events) {
    /** The record with that id, or null. */
    public WorldEventRecord getEvent(UUID id) {
        for (WorldEventRecord record : events) {
            if (id.equals(record.id())) return record;
        }
        return null;
    }
}
