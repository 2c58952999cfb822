/* Stand-in for the game server's API, not the server itself: one key=value signal carried by a trigger volume event. */
package com.hypixel.hytale.builtin.triggervolumes.effect;

public record SignalTag(String key, String value) {
}
