/* Stand-in for the game server's API, not the server itself: the order in which listeners of one event run. */
package com.hypixel.hytale.event;

/** Listeners run from FIRST to LAST; within one priority, in registration order. */
public enum EventPriority {
    FIRST,
    NORMAL,
    LATE,
    LAST
}
