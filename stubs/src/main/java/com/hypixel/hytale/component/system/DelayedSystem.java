/* Stand-in for the game server's API, not the server itself: runs once per interval of store ticks. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.Store;

public abstract class DelayedSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    private final float intervalSec;

    protected DelayedSystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    public float getIntervalSec() {
        return intervalSec;
    }

    /** {@code dt} is the time gathered since the last call (at least the interval). */
    public abstract void delayedTick(float dt, int systemIndex, Store<ECS_TYPE> store);
}
