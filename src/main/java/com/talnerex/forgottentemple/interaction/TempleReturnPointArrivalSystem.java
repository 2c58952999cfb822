/*
 * Refills the in-memory return point of a player who arrives in the temple world with the saved
 * TempleReturnPoint component. A disconnect or restart empties TempleReturnPoints, while the
 * component is saved with the entity, so on the entity's addition in the temple world the map
 * entry is rebuilt from it. An entry already in the map is kept as it is.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Restores a temple player's return point from the persisted component.
 */
public class TempleReturnPointArrivalSystem extends RefSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Built after TempleReturnPoint.register, so the component type is set here.
        return Query.and(PlayerRef.getComponentType(), TempleReturnPoint.getComponentType());
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        World world = store.getExternalData().getWorld();
        if (world == null || !TeleportToTempleInteraction.WORLD_NAME.equalsIgnoreCase(world.getName())) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        TempleReturnPoint point = store.getComponent(ref, TempleReturnPoint.getComponentType());
        UUID uuid = playerRef != null ? playerRef.getUuid() : null;
        if (uuid == null || point == null || TempleReturnPoints.hasReturnPoint(uuid)) {
            return;
        }
        TempleReturnPoints.saveReturnPoint(uuid, point.worldUuid(), point.transform(),
                point.portalX(), point.portalY(), point.portalZ());
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Leaving the temple keeps the component; the map entry is cleared by its own owners.
    }
}
