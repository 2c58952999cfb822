/* Stand-in for the game server's API, not the server itself: the kind of a crafting bench. */
package com.hypixel.hytale.protocol;

public enum BenchType {
    Crafting
}
