/* Stand-in for the game server's API, not the server itself: why an entity was added to a store. */
package com.hypixel.hytale.component;

public enum AddReason {
    /** A new entity (spawned, joined, moved in). */
    SPAWN,
    /** An entity restored from saved data. */
    LOAD
}
