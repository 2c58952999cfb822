/* Stand-in for the game server's API, not the server itself: marker component: trigger volumes do not react to this entity. */
package com.hypixel.hytale.builtin.triggervolumes.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class IgnoreTriggerVolumes implements Component<EntityStore> {
    public static final IgnoreTriggerVolumes INSTANCE = new IgnoreTriggerVolumes();
    private static final ComponentType<EntityStore, IgnoreTriggerVolumes> TYPE =
            EntityStore.REGISTRY.registerComponent(IgnoreTriggerVolumes.class, () -> INSTANCE);

    private IgnoreTriggerVolumes() {
    }

    public static ComponentType<EntityStore, IgnoreTriggerVolumes> getComponentType() {
        return TYPE;
    }
}
