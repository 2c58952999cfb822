/* Stand-in for the game server's API, not the server itself: where an entity is and which way it faces. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, TransformComponent::new);

    private final Transform transform;

    public TransformComponent() {
        this(new Transform());
    }

    /** Holds a copy of {@code transform}. */
    public TransformComponent(Transform transform) {
        this.transform = transform.clone();
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    /** The live transform (changing it moves the entity). */
    public Transform getTransform() {
        return transform;
    }

    /** The live position. */
    public Vector3d getPosition() {
        return transform.getPosition();
    }

    /** The live rotation. */
    public Rotation3f getRotation() {
        return transform.getRotation();
    }
}
