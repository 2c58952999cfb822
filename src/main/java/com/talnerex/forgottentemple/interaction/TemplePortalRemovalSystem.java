/*
 * Cancels a player's pending portal attempt when the entity it started from goes away. It watches
 * entities that carry a PlayerRef, and on each removal hands the player's UUID and that very Ref to
 * TempleReturnPoints.cancelResolvingAttempt, which cancels only an attempt created with the same
 * Ref whose dispatch has not begun. It is registered before TempleReturnPoint, so it never touches
 * that component type.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Cancels the portal attempt of a player whose source entity was removed.
 */
public class TemplePortalRemovalSystem extends RefSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Only removals matter here.
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        UUID uuid = playerRef != null ? playerRef.getUuid() : null;
        // An entity without a UUID cannot own an attempt.
        if (uuid == null) {
            return;
        }
        TempleReturnPoints.cancelResolvingAttempt(uuid, ref);
    }
}
