/* Stand-in for the game server's API, not the server itself: the registry of one store kind: component types, resource types and systems. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.system.ISystem;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stores created with this registry read its systems at dispatch time, so systems registered
 * later apply to existing stores too.
 */
public final class ComponentRegistry<ECS_TYPE> {
    private final Map<String, ComponentType<ECS_TYPE, ?>> componentTypes = new LinkedHashMap<>();
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();
    private volatile List<ISystem<ECS_TYPE>> sorted;

    public ComponentRegistry() {
    }

    /** Registers a component type whose default instance comes from {@code factory}; its id is the class name. */
    public synchronized <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
            Class<T> type, Supplier<T> factory) {
        return add(new ComponentType<>(type.getSimpleName(), factory, null));
    }

    /** Registers a saved component type under {@code id}; its default instance uses the no-argument constructor. */
    public synchronized <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
            Class<T> type, String id, Codec<T> codec) {
        return add(new ComponentType<>(id, defaultConstructor(type), codec));
    }

    private <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> add(ComponentType<ECS_TYPE, T> type) {
        if (componentTypes.containsKey(type.getId())) {
            throw new IllegalArgumentException("Component id already registered: " + type.getId());
        }
        componentTypes.put(type.getId(), type);
        return type;
    }

    private static <T> Supplier<T> defaultConstructor(Class<T> type) {
        return () -> {
            try {
                Constructor<T> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create a default " + type.getName(), e);
            }
        };
    }

    /** The registered component types. */
    public synchronized List<ComponentType<ECS_TYPE, ?>> getComponentTypes() {
        return List.copyOf(componentTypes.values());
    }

    public synchronized void unregisterComponent(ComponentType<ECS_TYPE, ?> type) {
        componentTypes.remove(type.getId(), type);
    }

    /** Registers a resource type; each store creates its own instance with {@code factory} on first use. */
    public <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(Class<T> type, Supplier<T> factory) {
        return new ResourceType<>(type, factory);
    }

    public synchronized void registerSystem(ISystem<ECS_TYPE> system) {
        if (system == null) throw new NullPointerException("system");
        systems.add(system);
        sorted = null;
    }

    public synchronized void unregisterSystem(ISystem<ECS_TYPE> system) {
        if (systems.remove(system)) sorted = null;
    }

    /** All systems in dependency order (registration order where no dependency decides). */
    public List<ISystem<ECS_TYPE>> getSystems() {
        List<ISystem<ECS_TYPE>> result = sorted;
        if (result == null) {
            synchronized (this) {
                result = sorted;
                if (result == null) sorted = result = List.copyOf(sort(systems));
            }
        }
        return result;
    }

    /** Topological sort; among systems that are free to run, the earliest registered goes first. */
    private static <E> List<ISystem<E>> sort(List<ISystem<E>> systems) {
        int n = systems.size();
        List<List<Integer>> after = new ArrayList<>();
        int[] incoming = new int[n];
        for (int i = 0; i < n; i++) after.add(new ArrayList<>());
        for (int i = 0; i < n; i++) {
            for (Dependency<E> d : systems.get(i).getDependencies()) {
                for (int j = 0; j < n; j++) {
                    if (i == j || !d.targets(systems.get(j))) continue;
                    int from = d.getOrder() == Order.BEFORE ? i : j;
                    int to = d.getOrder() == Order.BEFORE ? j : i;
                    after.get(from).add(to);
                    incoming[to]++;
                }
            }
        }
        List<ISystem<E>> out = new ArrayList<>(n);
        boolean[] done = new boolean[n];
        while (out.size() < n) {
            int next = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i] && incoming[i] == 0) {
                    next = i;
                    break;
                }
            }
            if (next < 0) {
                List<String> stuck = new ArrayList<>();
                for (int i = 0; i < n; i++) if (!done[i]) stuck.add(systems.get(i).getClass().getName());
                throw new IllegalStateException("Cyclic system dependencies among " + stuck);
            }
            done[next] = true;
            out.add(systems.get(next));
            for (int to : after.get(next)) incoming[to]--;
        }
        return out;
    }
}
