/* Stand-in for the game server's API, not the server itself: a piece of data held by an entity. */
package com.hypixel.hytale.component;

public interface Component<ECS_TYPE> {
}
