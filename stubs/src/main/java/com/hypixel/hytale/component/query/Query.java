/* Stand-in for the game server's API, not the server itself: a predicate over the set of component types an entity holds. */
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS_TYPE> {
    /** True when an entity whose component types are {@code archetype} matches. */
    boolean test(Archetype<ECS_TYPE> archetype);

    /** Matches entities matching every one of {@code queries}. */
    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        Query<ECS_TYPE>[] all = queries.clone();
        return archetype -> {
            for (Query<ECS_TYPE> q : all) {
                if (!q.test(archetype)) return false;
            }
            return true;
        };
    }
}
