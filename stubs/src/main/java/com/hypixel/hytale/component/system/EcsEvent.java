/* Stand-in for the game server's API, not the server itself: base of events dispatched through a store to event systems. */
package com.hypixel.hytale.component.system;

public abstract class EcsEvent {
}
