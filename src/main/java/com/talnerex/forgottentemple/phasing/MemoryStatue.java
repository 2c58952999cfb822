/*
 * Keeps a memories level for each player in a shared map and exposes it to phasing as the level
 * provider for KEY. A Tracker system runs once a second for each PlayerRef entity while phasing is
 * active in its world, derives the level from PlayerMemories and stores it through update. The
 * disconnect listener removes the player's entry, and the provider reads 0 for anyone absent.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.adventure.memories.component.PlayerMemories;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks each player's memories level and provides it to phasing under
 * {@link #KEY}. The statue has no phase cells of its own.
 */
public final class MemoryStatue {

    public static final String KEY = "ft_memories";

    /**
     * Only non-zero levels are stored, because update removes the entry at level 0, so an absent
     * entry and 0 mean the same.
     */
    private static final Map<UUID, Integer> LEVELS = new ConcurrentHashMap<>();

    private MemoryStatue() {
    }

    static void register(@Nonnull JavaPlugin plugin) {
        Phasing.registerLevelProvider(KEY, player -> LEVELS.getOrDefault(player, 0));
        plugin.getEntityStoreRegistry().registerSystem(new Tracker());
        plugin.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class,
                e -> LEVELS.remove(e.getPlayerRef().getUuid()));
    }

    /** Empty: the statue contributes no cells. */
    static @Nonnull List<PhaseCell> cells() {
        return List.of();
    }

    static int level(@Nullable PlayerMemories memories) {
        // Returns 0 when the component is missing or its capacity is 0 or below; for example,
        // capacity 5 with 3 recorded memories gives 1 + 3 = 4.
        if (memories == null || memories.getMemoriesCapacity() <= 0) return 0;
        // 1 with no recorded memories, plus one per recorded memory.
        return 1 + memories.getRecordedMemories().size();
    }

    /** Record a level; true if it moved. */
    static boolean update(@Nonnull UUID player, int level) {
        // old is the previously stored value, with null counting as 0. For example, old 2 and new
        // 3 returns true, while an absent entry and new 0 removes nothing and returns false.
        Integer old = level == 0 ? LEVELS.remove(player) : LEVELS.put(player, level);
        return (old == null ? 0 : old) != level;
    }

    /** Reads {@link PlayerMemories} each second while phasing is active. */
    private static final class Tracker extends DelayedEntitySystem<EntityStore> {

        private final Query<EntityStore> query =
                PlayerRef.getComponentType();

        Tracker() {
            // Ticks are spaced 1.0 second apart.
            super(1.0f);
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return query;
        }

        @Override
        public void tick(
                float dt,
                int index,
                @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Nothing is read or stored while phasing is off in this world, so stored levels stay
            // unchanged until it is active again.
            if (!Phasing.isActive(store.getExternalData().getWorld())) return;
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) return;
            PlayerMemories memories = chunk.getComponent(index, PlayerMemories.getComponentType());
            // update runs first and on every tick, so the level is recorded even when no refresh
            // follows.
            if (update(player.getUuid(), level(memories)) && !cells().isEmpty()) {
                PhasingView.refresh(player);
            }
        }
    }
}
