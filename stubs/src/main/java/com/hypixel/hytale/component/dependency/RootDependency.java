/* Stand-in for the game server's API, not the server itself: orders a system before every system that is not itself marked first. */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public final class RootDependency<ECS_TYPE> extends Dependency<ECS_TYPE> {
    @SuppressWarnings("rawtypes")
    private static final RootDependency FIRST = new RootDependency<>(Order.BEFORE);

    private RootDependency(Order order) {
        super(order);
    }

    /** Run before all systems that are not marked first themselves. */
    @SuppressWarnings("unchecked")
    public static <ECS_TYPE> RootDependency<ECS_TYPE> first() {
        return (RootDependency<ECS_TYPE>) FIRST;
    }

    @Override
    public boolean targets(ISystem<ECS_TYPE> other) {
        for (Dependency<ECS_TYPE> d : other.getDependencies()) {
            if (d instanceof RootDependency<ECS_TYPE> && d.getOrder() == getOrder()) return false;
        }
        return true;
    }
}
