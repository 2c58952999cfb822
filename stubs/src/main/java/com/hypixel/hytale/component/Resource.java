/* Stand-in for the game server's API, not the server itself: a per-store singleton, created lazily by Store.getResource. */
package com.hypixel.hytale.component;

public interface Resource<ECS_TYPE> {
}
