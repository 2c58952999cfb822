/* Stand-in for the game server's API, not the server itself: the memories a player has recorded, up to a capacity. */
package com.hypixel.hytale.builtin.adventure.memories.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerMemories implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerMemories> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerMemories.class, () -> new PlayerMemories(0));

    private final int memoriesCapacity;
    private final Set<String> recorded = new LinkedHashSet<>();

    public PlayerMemories(int memoriesCapacity) {
        this.memoriesCapacity = memoriesCapacity;
    }

    public static ComponentType<EntityStore, PlayerMemories> getComponentType() {
        return TYPE;
    }

    public int getMemoriesCapacity() {
        return memoriesCapacity;
    }

    /** Records a memory; false when already recorded or the capacity is reached. */
    public boolean recordMemory(String memoryId) {
        return recorded.size() < memoriesCapacity && recorded.add(memoryId);
    }

    public Set<String> getRecordedMemories() {
        return Collections.unmodifiableSet(recorded);
    }
}
