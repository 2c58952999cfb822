/* Stand-in for the game server's API, not the server itself: where a world event takes place, recorded in its context once a location condition found a place. */
package com.hypixel.hytale.builtin.adventure.worldevents.context;

import org.joml.Vector3i;

public record LocationContext(Vector3i location) {
}
