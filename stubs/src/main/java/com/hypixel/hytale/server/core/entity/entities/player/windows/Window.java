/* Stand-in for the game server's API, not the server itself: a window (container, bench...) a player has open. */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

public abstract class Window {
}
