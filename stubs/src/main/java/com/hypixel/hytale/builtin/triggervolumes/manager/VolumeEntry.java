/* Stand-in for the game server's API, not the server itself: one trigger volume of a world: id, position and asset tags. */
package com.hypixel.hytale.builtin.triggervolumes.manager;

import com.hypixel.hytale.assetstore.AssetRegistry;

import java.util.Arrays;

import org.joml.Vector3d;

public class VolumeEntry {
    private final String id;
    private final Vector3d position;
    private final int[] tagIndexes;

    /** Tags such as "RequiresPower=true", indexed through {@link AssetRegistry}. */
    public VolumeEntry(String id, Vector3d position, String... tags) {
        this.id = id;
        this.position = position;
        this.tagIndexes = Arrays.stream(tags).mapToInt(AssetRegistry::getOrCreateTagIndex).toArray();
    }

    public String getId() {
        return id;
    }

    public Vector3d getPosition() {
        return position;
    }

    public boolean hasTag(int tagIndex) {
        return Arrays.stream(tagIndexes).anyMatch(t -> t == tagIndex);
    }
}
