/* Stand-in for the game server's API, not the server itself: a world event to start: its id, its event asset and whether it may run more than once at a time. */
package com.hypixel.hytale.builtin.adventure.worldevents;

import java.util.UUID;

/**
 * @param id         the started event's uuid, or null for a fresh one
 * @param event      the key of the event asset ({@code WorldEvent.Asset})
 * @param repeatable when false, the start is refused while an event of the same asset runs in the world
 */
public record WorldEventRecord(UUID id, String event, boolean repeatable) {
}
