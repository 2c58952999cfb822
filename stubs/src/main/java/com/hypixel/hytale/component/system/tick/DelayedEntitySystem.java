/* Stand-in for the game server's API, not the server itself: ticks each matching entity once per interval of store ticks. */
package com.hypixel.hytale.component.system.tick;

public abstract class DelayedEntitySystem<ECS_TYPE> extends EntityTickingSystem<ECS_TYPE> {
    private final float intervalSec;

    protected DelayedEntitySystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    public float getIntervalSec() {
        return intervalSec;
    }
}
