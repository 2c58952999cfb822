/* Stand-in for the game server's API, not the server itself: which input started an interaction. */
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Use
}
