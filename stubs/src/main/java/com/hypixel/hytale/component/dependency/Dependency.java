/* Stand-in for the game server's API, not the server itself: an ordering constraint of a system relative to other systems. */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public abstract class Dependency<ECS_TYPE> {
    private final Order order;

    protected Dependency(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }

    /** True when {@code other} is a system this dependency orders against. */
    public abstract boolean targets(ISystem<ECS_TYPE> other);
}
