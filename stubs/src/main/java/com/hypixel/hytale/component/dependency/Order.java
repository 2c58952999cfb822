/* Stand-in for the game server's API, not the server itself: whether a system runs before or after what it depends on. */
package com.hypixel.hytale.component.dependency;

public enum Order {
    BEFORE,
    AFTER
}
