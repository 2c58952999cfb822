/* Stand-in for the game server's API, not the server itself: collects edits to a store and applies them later, in order. */
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads go straight to the store; edits are queued and applied by {@link #apply()}, which the
 * store calls after the system that was handed this buffer returns.
 */
public class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Consumer<Store<ECS_TYPE>>> edits = new ArrayList<>();

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public ECS_TYPE getExternalData() {
        return store.getExternalData();
    }

    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        return store.getArchetype(ref);
    }

    /** Queues setting (or replacing) a component. */
    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        edits.add(s -> {
            if (ref.isValid()) s.putComponent(ref, type, component);
        });
    }

    /** Queues adding a component the entity must not have yet. */
    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        edits.add(s -> {
            if (ref.isValid()) s.addComponent(ref, type, component);
        });
    }

    /** Queues adding a default instance of the component unless the entity already has one. */
    public <T extends Component<ECS_TYPE>> void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        edits.add(s -> {
            if (ref.isValid() && s.getComponent(ref, type) == null) s.putComponent(ref, type, type.newInstance());
        });
    }

    /** Queues removing a component the entity must have. */
    public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        edits.add(s -> {
            if (ref.isValid()) s.removeComponent(ref, type);
        });
    }

    /** Queues removing a component if the entity has it. */
    public void tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        edits.add(s -> {
            if (ref.isValid()) s.tryRemoveComponent(ref, type);
        });
    }

    /** Queues adding an entity; the returned ref becomes valid when the edit is applied. */
    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        Ref<ECS_TYPE> ref = new Ref<>(store);
        edits.add(s -> s.addEntity(ref, holder, reason));
        return ref;
    }

    /** Queues removing an entity. */
    public void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        edits.add(s -> {
            if (ref.isValid()) s.removeEntity(ref, reason);
        });
    }

    /** Applies the queued edits in the order they were made, then empties the buffer. */
    public void apply() {
        while (!edits.isEmpty()) {
            List<Consumer<Store<ECS_TYPE>>> batch = new ArrayList<>(edits);
            edits.clear();
            for (Consumer<Store<ECS_TYPE>> edit : batch) edit.accept(store);
        }
    }
}
