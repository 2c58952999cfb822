/*
 * Resolves integer Goblin Lab levels by key: outside the temple world from the universe game
 * flags, inside it from phasing's per-player levels or from augment blocks in the world.
 * TempleLabResync calls getLevel with no actor and no block, so it reaches the world-wide augment
 * block scan. warnIgnoredUniverseFlags and isIgnoredFlag report non-zero universe flags that
 * getLevel never reads inside the temple world.
 */
package com.talnerex.forgottentemple.lab;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksSpatialSystem;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.phasing.Phasing;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lab-state resolution for the Forgotten Temple world.
 *
 * <p>In the temple world, Goblin Lab state is read from the world itself (the
 * augment blocks, or the per-player phasing levels) instead of the universe
 * game flags; other worlds read the universe game flags.</p>
 */
public final class TempleLabState {

    /** The name of the temple world. */
    public static final String TEMPLE_WORLD_NAME = "ForgottenTemple";

    static final String LAB_FLAG_PREFIX = "goblin_lab_";
    static final String GENERATOR_FOUND_FLAG = "goblin_lab_generator_found";
    static final String BREACH_DURATION_FLAG = "goblin_breach_duration";
    static final String GATE_FLAG = "goblin_lab_gate";

    private TempleLabState() {
    }

    /** True only for the temple world. Null-safe. */
    public static boolean isTempleWorld(@Nullable World world) {
        // Case-insensitive, so a world named "forgottentemple" also counts.
        return world != null && TEMPLE_WORLD_NAME.equalsIgnoreCase(world.getName());
    }

    /**
     * Resolves a lab-state key.
     *
     * <p>Dispatch, first match wins:</p>
     * <ol>
     *   <li>non-temple world: the universe game flag.</li>
     *   <li>phased key while phasing is on: the level of the {@code actor}'s
     *       player, or {@code 0} without a valid player.</li>
     *   <li>{@code targetBlock} given and that block's progression key matches:
     *       that block's own level.</li>
     *   <li>otherwise: the highest matching {@link AugmentBlock} level in the
     *       world, or {@code 0} when there is none.</li>
     * </ol>
     */
    public static int getLevel(
            @Nullable Ref<EntityStore> actor,
            @Nonnull World world,
            @Nullable BlockPosition targetBlock,
            @Nonnull String key) {
        if (!isTempleWorld(world)) {
            return GameFlagsResource.get().getLevel(key);
        }
        // Both conditions are needed; a phased key with phasing off falls through to the block
        // lookups.
        boolean phasedKey = Phasing.isPhasedKey(key) && Phasing.isActive(world);
        if (phasedKey) {
            // An invalid actor ref or an entity without PlayerRef gives a null player and level 0.
            PlayerRef player = actor != null && actor.isValid()
                ? actor.getStore().getComponent(actor, PlayerRef.getComponentType()) : null;
            // no player to read from: 0
            return player == null ? 0 : Phasing.level(player.getUuid(), key);
        }
        // The target block wins only when its own progression key matches; otherwise the
        // world-wide scan decides.
        if (targetBlock != null) {
            // bound to the block being used
            Ref<ChunkStore> blockRef = BlockModule.getBlockEntity(world, targetBlock.x, targetBlock.y, targetBlock.z);
            if (blockRef != null) {
                AugmentBlock block = blockRef.getStore().getComponent(blockRef, AugmentBlock.getComponentType());
                if (block != null && key.equals(block.getProgressionKey())) {
                    return levelOf(block);
                }
            }
        }
        // highest level among all augment blocks with this key
        int[] highest = {0};
        world.getChunkStore().getStore().forEachChunk(AugmentBlocksSpatialSystem.QUERY, (chunk, commandBuffer) -> {
            int size = chunk.size();
            for (int i = 0; i < size; i++) {
                AugmentBlock block = chunk.getComponent(i, AugmentBlock.getComponentType());
                if (block != null && key.equals(block.getProgressionKey())) {
                    // E.g. blocks at offset 1 plus current 0 and offset 0 plus current 2 give
                    // highest = 2.
                    highest[0] = Math.max(highest[0], levelOf(block));
                }
            }
        });
        // No matching block gives 0, indistinguishable from a block at level 0.
        return highest[0];
    }

    /** The comparable level of a block: its level offset plus its current level. */
    public static int levelOf(@Nonnull AugmentBlock block) {
        // E.g. offset 2 and current level 1 give 3.
        return block.getProgressionLevelOffset() + block.getCurrentLevel();
    }

    /**
     * Warns when the universe carries non-zero {@code goblin_lab_*} flags that
     * the temple world ignores. Only logs: reads
     * {@code GameFlagsResource.snapshot()} and changes nothing.
     */
    public static void warnIgnoredUniverseFlags(@Nonnull HytaleLogger logger) {
        // TreeMap sorts the keys, so the warning lists them in a stable order.
        Map<String, Integer> ignored = new TreeMap<>();
        for (Map.Entry<String, Integer> flag : GameFlagsResource.get().snapshot().entrySet()) {
            // Flags with value 0 are left out and never trigger the warning.
            if (flag.getValue() != 0 && isIgnoredFlag(flag.getKey())) {
                ignored.put(flag.getKey(), flag.getValue());
            }
        }
        if (!ignored.isEmpty()) {
            logger.at(Level.WARNING).log(
                "Universe game flags %s are set. The %s world does not read them, its Goblin Lab "
                    + "state is kept in the world itself. They only affect vanilla temple instances.",
                ignored, TEMPLE_WORLD_NAME);
        }
    }

    /**
     * A {@code goblin_lab_*} key the temple world ignores; all but
     * {@code goblin_lab_generator_found} and {@code goblin_lab_gate}.
     */
    static boolean isIgnoredFlag(@Nonnull String key) {
        // E.g. "goblin_lab_power" is ignored, "goblin_lab_gate" is not, and
        // "goblin_breach_duration" is not, since it lacks the prefix.
        return key.startsWith(LAB_FLAG_PREFIX)
            && !GENERATOR_FOUND_FLAG.equals(key)
            && !GATE_FLAG.equals(key);
    }

}
