/* Stand-in for the game server's API, not the server itself: the registered type of a component; as a Query it matches entities holding it. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final String id;
    private final Supplier<T> factory;
    private final Codec<T> codec;

    ComponentType(String id, Supplier<T> factory, Codec<T> codec) {
        this.id = id;
        this.factory = factory;
        this.codec = codec;
    }

    public String getId() {
        return id;
    }

    /** The codec it was registered with, or null. */
    public Codec<T> getCodec() {
        return codec;
    }

    /** A fresh default instance (used by ensureComponent). */
    public T newInstance() {
        if (factory == null) {
            throw new IllegalStateException("Component type " + id + " has no default instance");
        }
        return factory.get();
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return "ComponentType[" + id + "]";
    }
}
