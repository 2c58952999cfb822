/* Stand-in for the game server's API, not the server itself: the components of an entity that is not (or no longer) in a store. */
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

    public Holder() {
    }

    /** The component of that type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }

    /** Sets (or replaces) the component of that type. */
    public <T extends Component<ECS_TYPE>> void putComponent(ComponentType<ECS_TYPE, T> type, T component) {
        if (component == null) throw new NullPointerException("component");
        components.put(type, component);
    }

    /** The types of the components it holds. */
    public List<ComponentType<ECS_TYPE, ?>> getComponentTypes() {
        return List.copyOf(components.keySet());
    }

    /** Removes the component of that type; true if there was one. */
    public boolean removeComponent(ComponentType<ECS_TYPE, ?> type) {
        return components.remove(type) != null;
    }
}
