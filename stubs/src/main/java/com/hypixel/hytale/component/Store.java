/* Stand-in for the game server's API, not the server itself: the entities of one world (or its chunks), their components and resources. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Meant to be used from one thread (the world's). Systems come from the registry at each
 * dispatch, in its dependency order; each system gets a fresh {@link CommandBuffer} that is
 * applied as soon as the system returns.
 */
public class Store<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final ECS_TYPE externalData;
    private final Set<Ref<ECS_TYPE>> entities = new LinkedHashSet<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Resource<ECS_TYPE>> resources = new HashMap<>();
    private final Map<ISystem<ECS_TYPE>, float[]> delayed = new IdentityHashMap<>();

    public Store(ComponentRegistry<ECS_TYPE> registry, ECS_TYPE externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    /** The owner of this store (the world's entity or chunk store). */
    public ECS_TYPE getExternalData() {
        return externalData;
    }

    // ---- entities ----

    /** Adds an entity with the holder's components, then tells the matching RefSystems. */
    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        return addEntity(new Ref<>(this), holder, reason);
    }

    Ref<ECS_TYPE> addEntity(Ref<ECS_TYPE> ref, Holder<ECS_TYPE> holder, AddReason reason) {
        if (ref.getStore() != this || ref.isValid()) throw new IllegalArgumentException("Ref cannot be added: " + ref);
        ref.components.putAll(holder.components);
        ref.setValid(true);
        entities.add(ref);
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof RefSystem<ECS_TYPE> rs && ref.isValid() && matches(rs.getQuery(), ref)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                rs.onEntityAdded(ref, reason, this, buffer);
                buffer.apply();
            }
        }
        return ref;
    }

    /**
     * Tells the matching RefSystems (components still readable), then takes the entity out.
     * The ref becomes invalid; its components are returned in a holder (e.g. to add it elsewhere).
     */
    public Holder<ECS_TYPE> removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        check(ref);
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof RefSystem<ECS_TYPE> rs && ref.isValid() && matches(rs.getQuery(), ref)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                rs.onEntityRemove(ref, reason, this, buffer);
                buffer.apply();
            }
        }
        Holder<ECS_TYPE> holder = new Holder<>();
        if (entities.remove(ref)) {
            ref.setValid(false);
            holder.components.putAll(ref.components);
            ref.components.clear();
        }
        return holder;
    }

    // ---- components ----

    private void check(Ref<ECS_TYPE> ref) {
        if (ref.getStore() != this) throw new IllegalArgumentException("Ref belongs to another store: " + ref);
        if (!ref.isValid()) throw new IllegalStateException("Ref is no longer valid: " + ref);
    }

    /** The entity's component of that type, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        check(ref);
        return (T) ref.components.get(type);
    }

    /** The component types the entity holds now. */
    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        check(ref);
        return new Archetype<>(ref.components.keySet());
    }

    /** Sets or replaces the entity's component. */
    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        check(ref);
        if (component == null) throw new NullPointerException("component");
        ref.components.put(type, component);
    }

    /** Adds a component the entity must not have yet. */
    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        check(ref);
        if (ref.components.containsKey(type)) throw new IllegalStateException("Entity already has " + type);
        putComponent(ref, type, component);
    }

    /** Removes a component the entity must have. */
    public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        if (!tryRemoveComponent(ref, type)) throw new IllegalStateException("Entity has no " + type);
    }

    /** Removes the component if the entity has it; true if it did. */
    public boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        check(ref);
        return ref.components.remove(type) != null;
    }

    // ---- resources ----

    /** This store's instance of the resource, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Resource<ECS_TYPE>> T getResource(ResourceType<ECS_TYPE, T> type) {
        synchronized (resources) {
            return (T) resources.computeIfAbsent(type, t -> t.create());
        }
    }

    // ---- queries ----

    private boolean matches(Query<ECS_TYPE> query, Ref<ECS_TYPE> ref) {
        return query == null || query.test(new Archetype<>(ref.components.keySet()));
    }

    /** The entities matching {@code query} now, grouped by their component types. */
    private List<ArchetypeChunk<ECS_TYPE>> chunks(Query<ECS_TYPE> query) {
        Map<Archetype<ECS_TYPE>, List<Ref<ECS_TYPE>>> groups = new LinkedHashMap<>();
        for (Ref<ECS_TYPE> ref : new ArrayList<>(entities)) {
            Archetype<ECS_TYPE> archetype = new Archetype<>(ref.components.keySet());
            if (query == null || query.test(archetype)) {
                groups.computeIfAbsent(archetype, a -> new ArrayList<>()).add(ref);
            }
        }
        List<ArchetypeChunk<ECS_TYPE>> result = new ArrayList<>(groups.size());
        groups.forEach((archetype, refs) -> result.add(new ArchetypeChunk<>(this, archetype, refs)));
        return result;
    }

    /** Calls {@code consumer} for each chunk of matching entities; the buffer is applied after the last call. */
    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        for (ArchetypeChunk<ECS_TYPE> chunk : chunks(query)) {
            consumer.accept(chunk, buffer);
        }
        buffer.apply();
    }

    // ---- events ----

    /** Runs the EntityEventSystems for this event's type whose query the entity matches. */
    public <E extends EcsEvent> void invoke(Ref<ECS_TYPE> ref, E event) {
        check(ref);
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof EntityEventSystem<ECS_TYPE, ?> es && es.getEventType().isInstance(event)
                    && ref.isValid() && matches(es.getQuery(), ref)) {
                ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(this, new Archetype<>(ref.components.keySet()), List.of(ref));
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                handle(es, chunk, buffer, event);
                buffer.apply();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends EcsEvent> void handle(EntityEventSystem<ECS_TYPE, ?> system, ArchetypeChunk<ECS_TYPE> chunk,
                                             CommandBuffer<ECS_TYPE> buffer, EcsEvent event) {
        ((EntityEventSystem<ECS_TYPE, E>) system).handle(0, chunk, this, buffer, (E) event);
    }

    /** Runs the WorldEventSystems for this event's type. */
    @SuppressWarnings("unchecked")
    public <E extends EcsEvent> void invoke(E event) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof WorldEventSystem<ECS_TYPE, ?> ws && ws.getEventType().isInstance(event)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                ((WorldEventSystem<ECS_TYPE, E>) ws).handle(this, buffer, event);
                buffer.apply();
            }
        }
    }

    // ---- ticking ----

    /** Runs the ticking systems once: entity ticking systems every tick, delayed ones once per interval. */
    public void tick(float dt) {
        List<ISystem<ECS_TYPE>> systems = registry.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            ISystem<ECS_TYPE> system = systems.get(i);
            if (system instanceof DelayedSystem<ECS_TYPE> ds) {
                float elapsed = elapsed(system, dt, ds.getIntervalSec());
                if (elapsed >= 0) ds.delayedTick(elapsed, i, this);
            } else if (system instanceof EntityTickingSystem<ECS_TYPE> ts) {
                float elapsed = system instanceof DelayedEntitySystem<ECS_TYPE> des
                        ? elapsed(system, dt, des.getIntervalSec()) : dt;
                if (elapsed < 0) continue;
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                for (ArchetypeChunk<ECS_TYPE> chunk : chunks(ts.getQuery())) {
                    for (int index = 0; index < chunk.size(); index++) {
                        if (chunk.getReferenceTo(index).isValid()) ts.tick(elapsed, index, chunk, this, buffer);
                    }
                }
                buffer.apply();
            }
        }
    }

    /** Adds dt to the system's clock; returns the time gathered once the interval is reached, else -1. */
    private float elapsed(ISystem<ECS_TYPE> system, float dt, float interval) {
        float[] clock = delayed.computeIfAbsent(system, s -> new float[1]);
        clock[0] += dt;
        if (clock[0] < interval) return -1;
        float elapsed = clock[0];
        clock[0] = 0;
        return elapsed;
    }
}
