/* Stand-in for the game server's API, not the server itself: a group of entities with the same component types, accessed by index. */
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final Archetype<ECS_TYPE> archetype;
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(Store<ECS_TYPE> store, Archetype<ECS_TYPE> archetype, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.archetype = archetype;
        this.refs = List.copyOf(refs);
    }

    public Archetype<ECS_TYPE> getArchetype() {
        return archetype;
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }

    /** The component of the entity at {@code index}, or null when it has none. */
    public <T extends Component<ECS_TYPE>> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(refs.get(index), type);
    }
}
