/* Stand-in for the game server's API, not the server itself: timings a generator may collect (the stand-in records none). */
package com.hypixel.hytale.server.core.universe.world.worldgen;

public class WorldGenTimingsCollector {
}
