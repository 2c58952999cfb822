/* Stand-in for the game server's API, not the server itself: orders a system before or after every system of a given class. */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public final class SystemDependency<ECS_TYPE, T extends ISystem<ECS_TYPE>> extends Dependency<ECS_TYPE> {
    private final Class<T> type;

    public SystemDependency(Order order, Class<T> type) {
        super(order);
        this.type = type;
    }

    @Override
    public boolean targets(ISystem<ECS_TYPE> other) {
        return type.isInstance(other);
    }
}
