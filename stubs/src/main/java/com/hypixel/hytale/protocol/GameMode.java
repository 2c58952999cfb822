/* Stand-in for the game server's API, not the server itself: a player's game mode. */
package com.hypixel.hytale.protocol;

public enum GameMode {
    /** The normal mode, a player's default. */
    Adventure,
    Creative
}
