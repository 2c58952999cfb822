/* Stand-in for the game server's API, not the server itself: the component that makes an entity an NPC, holding its role. */
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.function.Supplier;

public class NPCEntity implements Component<EntityStore> {

    /** No default instance: an NPC is always created with its role. */
    private static final ComponentType<EntityStore, NPCEntity> COMPONENT_TYPE =
            EntityStore.REGISTRY.registerComponent(NPCEntity.class, (Supplier<NPCEntity>) null);

    private final Role role;

    public NPCEntity(Role role) {
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Role getRole() {
        return role;
    }
}
