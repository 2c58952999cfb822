/* Stand-in for the game server's API, not the server itself: marks an entity that takes no damage. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Invulnerable implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Invulnerable> TYPE =
            EntityStore.REGISTRY.registerComponent(Invulnerable.class, Invulnerable::new);

    public static ComponentType<EntityStore, Invulnerable> getComponentType() {
        return TYPE;
    }
}
