/* Stand-in for the game server's API, not the server itself: the registered type of a per-store resource. */
package com.hypixel.hytale.component;

import java.util.function.Supplier;

public final class ResourceType<ECS_TYPE, T extends Resource<ECS_TYPE>> {
    private final Class<? super T> type;
    private final Supplier<T> factory;

    ResourceType(Class<? super T> type, Supplier<T> factory) {
        this.type = type;
        this.factory = factory;
    }

    T create() {
        return factory.get();
    }

    @Override
    public String toString() {
        return "ResourceType[" + type.getSimpleName() + "]";
    }
}
