/* Stand-in for the game server's API, not the server itself: the kinds of trigger volume events. */
package com.hypixel.hytale.builtin.triggervolumes.effect;

public enum TriggerEventType {
    /** A volume received signal tags. */
    SIGNAL_RECEIVED
}
