/* Stand-in for the game server's API, not the server itself: helpers for placing an entity that is about to spawn. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class SpawnUtil {
    private SpawnUtil() {
    }

    /** Sets the holder's transform to a copy of {@code transform}. */
    public static void applyTransform(Holder<EntityStore> holder, Transform transform) {
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(transform));
    }
}
