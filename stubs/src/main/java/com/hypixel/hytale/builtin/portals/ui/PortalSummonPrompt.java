/* Stand-in for the game server's API, not the server itself: marks a player whose portal summon page is open. */
package com.hypixel.hytale.builtin.portals.ui;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Put on the player when the summon page opens, removed when it closes. */
public class PortalSummonPrompt implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PortalSummonPrompt> TYPE =
            EntityStore.REGISTRY.registerComponent(PortalSummonPrompt.class, PortalSummonPrompt::new);

    public static ComponentType<EntityStore, PortalSummonPrompt> getComponentType() {
        return TYPE;
    }
}
