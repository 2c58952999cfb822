/* Stand-in for the game server's API, not the server itself: a request to move an entity, done on the next tick (see World). */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** With a world, the entity moves to that world (if it is another one); without, within its own. */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE =
            EntityStore.REGISTRY.registerComponent(Teleport.class, () -> {
                throw new IllegalStateException("A Teleport needs a destination");
            });

    private final World world;
    private final Transform target;

    private Teleport(World world, Transform target) {
        this.world = world;
        this.target = target.clone();
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    /** Moves a player to {@code transform} in {@code world}. */
    public static Teleport createForPlayer(World world, Transform transform) {
        return new Teleport(world, transform);
    }

    /** Moves a player within its world. */
    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport(null, new Transform(position, rotation));
    }

    /** The destination world, or null for the entity's own. */
    public World getWorld() {
        return world;
    }

    public Transform getTarget() {
        return target.clone();
    }
}
