/* Stand-in for the game server's API, not the server itself: a plugin's view of a component registry; remembers what the plugin registered. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistryProxy<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();
    private final List<ComponentType<ECS_TYPE, ?>> componentTypes = new ArrayList<>();

    public ComponentRegistryProxy(ComponentRegistry<ECS_TYPE> registry) {
        this.registry = registry;
    }

    public synchronized void registerSystem(ISystem<ECS_TYPE> system) {
        registry.registerSystem(system);
        systems.add(system);
    }

    public synchronized <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
            Class<T> type, String id, Codec<T> codec) {
        ComponentType<ECS_TYPE, T> componentType = registry.registerComponent(type, id, codec);
        componentTypes.add(componentType);
        return componentType;
    }

    /** Takes back everything registered through this proxy (when the plugin shuts down). */
    public synchronized void unregisterAll() {
        systems.forEach(registry::unregisterSystem);
        componentTypes.forEach(registry::unregisterComponent);
        systems.clear();
        componentTypes.clear();
    }
}
