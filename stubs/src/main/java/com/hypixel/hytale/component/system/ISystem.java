/* Stand-in for the game server's API, not the server itself: a system registered in a component registry; ordered by its dependencies. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public interface ISystem<ECS_TYPE> {
    default Set<Dependency<ECS_TYPE>> getDependencies() {
        return Set.of();
    }
}
