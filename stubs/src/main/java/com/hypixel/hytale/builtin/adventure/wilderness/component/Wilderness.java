/* Stand-in for the game server's API, not the server itself: a player's wilderness: open places found around where the player roams, usable for events. */
package com.hypixel.hytale.builtin.adventure.wilderness.component;

import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

/** Places are measured from {@link #getOrigin()}; tests fill {@link #getPositions()}. */
public class Wilderness implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Wilderness> TYPE =
            EntityStore.REGISTRY.registerComponent(Wilderness.class, () -> new Wilderness(new Vector3i()));

    private final Vector3i origin;
    private final Vector3iList positions = new Vector3iList();

    public Wilderness(Vector3i origin) {
        this.origin = new Vector3i(origin);
    }

    public static ComponentType<EntityStore, Wilderness> getComponentType() {
        return TYPE;
    }

    /** Where the player stood when the places were gathered. */
    public Vector3i getOrigin() {
        return origin;
    }

    public Vector3iList getPositions() {
        return positions;
    }

    public boolean empty() {
        return positions.isEmpty();
    }
}
