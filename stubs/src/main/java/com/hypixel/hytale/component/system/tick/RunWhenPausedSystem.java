/* Stand-in for the game server's API, not the server itself: marks a ticking system that also runs while its store is paused. */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.system.ISystem;

public interface RunWhenPausedSystem<ECS_TYPE> extends ISystem<ECS_TYPE> {
}
