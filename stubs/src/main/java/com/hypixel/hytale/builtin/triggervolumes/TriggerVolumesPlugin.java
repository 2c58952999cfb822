/* Stand-in for the game server's API, not the server itself: the trigger volume module, owner of the per-world volume manager resource. */
package com.hypixel.hytale.builtin.triggervolumes;

import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class TriggerVolumesPlugin {
    private static final TriggerVolumesPlugin INSTANCE = new TriggerVolumesPlugin();

    private final ResourceType<EntityStore, TriggerVolumeManager> managerResourceType =
            EntityStore.REGISTRY.registerResource(TriggerVolumeManager.class, TriggerVolumeManager::new);

    private TriggerVolumesPlugin() {
    }

    public static TriggerVolumesPlugin get() {
        return INSTANCE;
    }

    /** Each world's entity store holds one {@link TriggerVolumeManager}. */
    public ResourceType<EntityStore, TriggerVolumeManager> getManagerResourceType() {
        return managerResourceType;
    }
}
