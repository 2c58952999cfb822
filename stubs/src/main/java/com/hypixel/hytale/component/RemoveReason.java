/* Stand-in for the game server's API, not the server itself: why an entity was taken out of a store. */
package com.hypixel.hytale.component;

public enum RemoveReason {
    /** Gone for good (despawned, left, moved away). */
    REMOVE,
    /** Unloaded with its chunk or world; it may be loaded again. */
    UNLOAD
}
