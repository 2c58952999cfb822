/* Stand-in for the game server's API, not the server itself: a knockback about to be applied to an entity (a hit pushes it). */
package com.hypixel.hytale.server.core.entity.knockback;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class KnockbackComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, KnockbackComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(KnockbackComponent.class, KnockbackComponent::new);

    public static ComponentType<EntityStore, KnockbackComponent> getComponentType() {
        return TYPE;
    }
}
