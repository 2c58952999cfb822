/* Stand-in for the game server's API, not the server itself: the NPC module, keeping core component builders by name and numbering role names. */
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.Builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class NPCPlugin {

    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final Map<String, Supplier<? extends Builder<?>>> coreComponentTypes = new ConcurrentHashMap<>();
    private final List<String> roleNames = new ArrayList<>();
    private final Map<String, Integer> roleIndices = new HashMap<>();

    private NPCPlugin() {}

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /**
     * Registers the builder of a core component (such as an NPC action) under the name NPC
     * definitions use for it.
     *
     * @throws IllegalArgumentException when the name is already registered
     */
    public void registerCoreComponentType(String name, Supplier<? extends Builder<?>> builder) {
        if (coreComponentTypes.putIfAbsent(name, builder) != null) {
            throw new IllegalArgumentException("Core component type already registered: " + name);
        }
    }

    /**
     * A new builder for the core component {@code name}, configured from its entry in an NPC
     * definition; null when no such component is registered.
     */
    public Builder<?> createBuilder(String name, JsonElement config) {
        Supplier<? extends Builder<?>> supplier = coreComponentTypes.get(name);
        if (supplier == null) return null;
        Builder<?> builder = supplier.get();
        builder.readConfig(config);
        return builder;
    }

    /** The index of a role name; a name seen for the first time gets the next index. */
    public synchronized int getRoleIndex(String roleName) {
        return roleIndices.computeIfAbsent(roleName, name -> {
            roleNames.add(name);
            return roleNames.size() - 1;
        });
    }
}
