/* Stand-in for the game server's API, not the server itself: every world found on disk at boot has been loaded. */
package com.hypixel.hytale.server.core.universe.world.events;

public class AllWorldsLoadedEvent {
}
