/*
 * Raises the level of phased lab augment blocks in temple worlds while phasing is active, and
 * lowers them again once it is off. Each block's prior level is kept in a per-world record file,
 * so a restore can still happen after a restart. LoadSystem runs apply on the world thread as each
 * block is added, and SyncSystem sends all loaded blocks through sync at a fixed interval. RECORDS
 * holds the live record maps; record loads one lazily from disk, and write rewrites the whole map
 * after every change. RESTORED stops repeated syncs from lowering the same block again, and a
 * LinkageError in guarded work latches disabled, which stops all further work.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksUtils;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.talnerex.forgottentemple.lab.TempleLabState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Raises a lab block's world level while phasing is active and records its previous level in
 * {@code .forgotten-temple-craft-unlock}, so that level is restored once phasing is off.
 */
final class CraftWorldUnlock {
    /**
     * Resolved against each world's save path, so every world keeps its own file; write also
     * derives the temporary file name from it.
     */
    static final String RECORD_FILE = ".forgotten-temple-craft-unlock";
    /** Prefix for record lines that cannot be parsed. Such lines are kept and written back as found. */
    private static final String RAW = "#raw:";
    /** Stands for a record file that could not be read; a record holding it is never written. */
    private static final String UNREADABLE = RAW + "# unreadable record file, kept";
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Per record file: position and progression key -> level before FT changed it. */
    private static final Map<Path, Map<String, Integer>> RECORDS = new ConcurrentHashMap<>();
    /** Latched on by a LinkageError in guarded work, so an unsupported server stays inert. */
    private static volatile boolean disabled;
    /** World name, position and key of blocks restored to their recorded level during this session. */
    private static final Set<String> RESTORED = ConcurrentHashMap.newKeySet();

    private CraftWorldUnlock() {
    }

    /**
     * LoadSystem handles blocks as they appear, and SyncSystem catches mode changes for blocks
     * that are already loaded.
     */
    static void register(@Nonnull JavaPlugin plugin) {
        plugin.getChunkStoreRegistry().registerSystem(new LoadSystem());
        plugin.getChunkStoreRegistry().registerSystem(new SyncSystem());
    }

    /**
     * While phasing is active, raises the block to its unlock level and records its previous level;
     * otherwise restores the recorded level. Returns whether the level changed. Nothing is raised
     * when the record cannot be written.
     */
    static boolean apply(@Nonnull World world,
                         @Nonnull Ref<ChunkStore> ref,
                         @Nonnull AugmentBlock block,
                         boolean save,
                         boolean loaded) {
        String key = block.getProgressionKey();
        // Blocks with no key, or with a key that is not phased, are never touched or recorded.
        if (key == null || !Phasing.isPhasedKey(key)) {
            return false;
        }
        Vector3i position = new Vector3i();
        BlockModule.BlockStateInfo state = ref.getStore().getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
        // The world position is part of the record key, so a block whose position cannot be filled
        // is skipped.
        if (state == null || !state.fillWorldPos(ref.getStore(), position)) {
            return false;
        }
        // For example "12 70 -4 SomeKey". This string is the record key, and with the world name
        // in front it is the RESTORED entry.
        String at = position.x + " " + position.y + " " + position.z + " " + key;
        Map<String, Integer> record = record(world);

        if (Phasing.isActive(world)) {
            int target = CraftRules.unlockLevel(key, block.getCurrentLevel(), block.getMaxLevel());
            // A negative target means CraftRules gives no raise for this key and level, so nothing
            // is recorded.
            if (target < 0) {
                return false;
            }
            // putIfAbsent keeps the first recorded level. A block raised in an earlier pass keeps
            // its original prior level, not the raised one.
            boolean added = record.putIfAbsent(at, block.getCurrentLevel()) == null;
            // The record is persisted before the level changes, so a raised level never lacks a
            // file entry. On failure, only an entry added by this call is rolled back.
            if (!write(world, record)) {
                if (added) {
                    record.remove(at);
                }
                return false;
            }
            block.setCurrentLevel(target);
            // Clearing the mark lets the next phasing-off pass lower the block again.
            RESTORED.remove(world.getName() + ' ' + at);
        } else {
            Integer recorded = record.get(at);
            if (recorded == null) {
                return false;
            }
            // Clamps the recorded level to 0..max. For example, recorded 5 with max 3 gives 3, and
            // recorded -1 gives 0.
            int previous = Math.max(0, Math.min(recorded, block.getMaxLevel()));
            String restoredKey = world.getName() + ' ' + at;

            if (block.getCurrentLevel() == previous) {
                if (loaded) {
                    // loaded already at the recorded level: the record is no longer needed
                    record.remove(at);
                    write(world, record);
                    RESTORED.remove(restoredKey);
                } else {
                    // Outside a load the record stays on disk; the mark only stops later syncs
                    // from acting on this block.
                    RESTORED.add(restoredKey);
                }
                return false;
            }
            // A higher level counts as a player upgrade only when the shown state matches that
            // level's state and differs from the recorded level's state. Otherwise the higher
            // level is treated as still raised and is lowered.
            if (block.getCurrentLevel() > previous
                    && upgradedSince(blockState(ref.getStore(), ref), stateAt(block, previous),
                    stateAt(block, block.getCurrentLevel()))) {
                // upgraded since the restore: keep the new level and drop the record
                record.remove(at);
                write(world, record);
                RESTORED.remove(restoredKey);
                LOGGER.at(Level.INFO).log(
                        "Phasing: kept %s level %d at %s (upgraded in the shared lab since FT restored it)",
                        key, block.getCurrentLevel(), at);
                return false;
            }
            // already restored this session: only a load above the recorded level restores again
            if (RESTORED.contains(restoredKey) && (!loaded || block.getCurrentLevel() <= previous)) {
                // Example: previous 1, block at 3 and already marked. A sync (loaded false)
                // returns here, while a load at level 3 falls through and lowers it to 1.
                return false;
            }
            block.setCurrentLevel(previous);
            // The mark stops the periodic sync from resetting this block until phasing turns on
            // again.
            RESTORED.add(restoredKey);
        }
        if (save) {
            // sync and LoadSystem both pass true, so every change flags the block state for
            // saving.
            state.markNeedsSaving(ref.getStore());
        }
        return true;
    }

    /**
     * True when the block shows the state of its current level and that state differs from the
     * state of the recorded level. The {@code default} state counts as none.
     */
    static boolean upgradedSince(@Nullable String blockState, @Nullable String stateAtPrevious,
                                 @Nullable String stateAtCurrent) {
        String shown = base(blockState);
        String current = base(stateAtCurrent);
        // Example: shown "Lit", current "Lit", previous null gives true. A block showing "default"
        // becomes null and never counts as upgraded.
        return current != null && current.equals(shown) && !current.equals(base(stateAtPrevious));
    }

    private static @Nullable String base(@Nullable String state) {
        return state == null || "default".equals(state) ? null : state;
    }

    /** The state of the highest level up to {@code level} that sets one, or null. */
    private static @Nullable String stateAt(@Nonnull AugmentBlock block, int level) {
        // Walks down from min(level, max) to 1, so a level without its own state takes the nearest
        // lower one's. A level of 0 or below gives null.
        for (int l = Math.min(level, block.getMaxLevel()); l >= 1; l--) {
            AugmentBlockUpgradeLevel shipped = block.getLevel(l);
            if (shipped != null && shipped.getState() != null) {
                return shipped.getState();
            }
        }
        return null;
    }

    /** The state the block currently shows, or null when unknown. */
    private static @Nullable String blockState(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref) {
        BlockType type = AugmentBlocksUtils.currentBlockType(store, ref);
        return type == null ? null : type.getStateForBlock(type);
    }

    /** Whether a record is waiting. */
    static boolean pending(@Nonnull World world) {
        // The first call for a world may read the record file from disk.
        return !record(world).isEmpty();
    }

    /** Schedules a sync of the world's loaded lab blocks on the world thread. */
    static void syncNow(@Nonnull World world) {
        if (disabled || !TempleLabState.isTempleWorld(world)) {
            return;
        }
        // Deferred to the world thread through world.execute and wrapped in guard, so an API
        // mismatch disables the feature instead of throwing.
        world.execute(() -> guard(() -> sync(world, world.getChunkStore().getStore())));
    }

    private static void sync(@Nonnull World world, @Nonnull Store<ChunkStore> store) {
        // While phasing is active, every loaded phased block is raised even if the record is
        // empty.
        boolean active = Phasing.isActive(world);
        // nothing to restore while phasing is off and no record is left
        if (!active && record(world).isEmpty()) {
            return;
        }
        // Refs are gathered first and applied afterwards, and each is revalidated with isValid
        // before use.
        List<Ref<ChunkStore>> refs = new ArrayList<>();
        store.forEachChunk(AugmentBlock.getComponentType(),
                (chunk, commandBuffer) -> {
                    int size = chunk.size();
                    for (int i = 0; i < size; i++) {
                        refs.add(chunk.getReferenceTo(i));
                    }
                });
        int changed = 0;
        for (Ref<ChunkStore> ref : refs) {
            AugmentBlock block = ref.isValid() ? store.getComponent(ref, AugmentBlock.getComponentType()) : null;
            // loaded is false here, so a sync never drops the record of a block found at its
            // recorded level.
            if (block != null && apply(world, ref, block, true, false)) {
                changed++;
            }
        }
        if (changed > 0) {
            LOGGER.at(Level.INFO).log("Phasing: world unlock %s %d lab blocks in %s",
                    active ? "raised" : "restored", changed, world.getName());
        }
    }

    private static @Nonnull Map<String, Integer> record(@Nonnull World world) {
        // Keyed by file path, so each world's file is read once per session and later calls return
        // the same live map.
        return RECORDS.computeIfAbsent(world.getSavePath().resolve(RECORD_FILE), CraftWorldUnlock::read);
    }

    /** Reads the record. Unparseable lines are kept as raw entries and written back unchanged. */
    static @Nonnull Map<String, Integer> read(@Nonnull Path file) {
        Map<String, Integer> out = new ConcurrentHashMap<>();
        // A missing file gives an empty map, which sync treats as nothing to restore.
        if (!Files.isRegularFile(file)) {
            return out;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                Map.Entry<String, Integer> entry = parse(line);
                if (entry != null) {
                    out.put(entry.getKey(), entry.getValue());
                    continue;
                }
                if (!line.isBlank()) {
                    // The -1 is never used: write drops it for raw entries, and apply never looks
                    // raw keys up.
                    out.put(RAW + line, -1);
                    LOGGER.at(Level.WARNING).log("Phasing: kept unreadable line '%s' of %s as it is", line, file);
                }
            }
        } catch (IOException failure) {
            LOGGER.at(Level.WARNING).withCause(failure).log("Phasing: cannot read %s", file);
            // keeps the record non-empty, so the file is not deleted, and makes write leave it as
            // it is
            out.put(UNREADABLE, -1);
        }
        if (!out.isEmpty()) {
            LOGGER.at(Level.INFO).log(
                    "Phasing: %s lists %d lab blocks whose world level FT raised for crafting; they are lowered "
                            + "again when their chunk loads with phasing off (the 1.1.1 lab resync waits until then)",
                    file, out.size());
        }
        return out;
    }

    static @Nullable Map.Entry<String, Integer> parse(@Nonnull String line) {
        // Example: "10 64 -3 Key 2" gives key "10 64 -3 Key" and level 2. A double space or a key
        // containing spaces changes the part count, so the line is kept raw.
        String[] parts = line.strip().split(" ");
        // <x> <y> <z> <progression key> <level>
        if (parts.length != 5) {
            return null;
        }
        try {
            // The coordinates are parsed only to check them; the key keeps their original text.
            Integer.parseInt(parts[0]);
            Integer.parseInt(parts[1]);
            Integer.parseInt(parts[2]);
            return Map.entry(parts[0] + ' ' + parts[1] + ' ' + parts[2] + ' ' + parts[3], Integer.parseInt(parts[4]));
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    private static boolean write(@Nonnull World world, @Nonnull Map<String, Integer> record) {
        Path file = world.getSavePath().resolve(RECORD_FILE);
        // The file could not be read, so replacing it would lose the prior levels it lists.
        if (record.containsKey(UNREADABLE)) {
            return false;
        }
        try {
            // An empty record removes the file, so a fresh read finds nothing pending.
            if (record.isEmpty()) {
                Files.deleteIfExists(file);
                return true;
            }
            List<String> lines = new ArrayList<>();
            // Raw entries are written without their prefix and level, so the original line comes
            // back as it was.
            record.forEach((at, previous) -> lines.add(at.startsWith(RAW) ? at.substring(RAW.length())
                    : at + ' ' + previous));
            // Sorting gives the same file order whatever the map's iteration order.
            lines.sort(null);
            // Writes to a sibling temp file and moves it over the original, so a failed write
            // leaves the old file as it was.
            Path tmp = file.resolveSibling(RECORD_FILE + ".tmp");
            Files.write(tmp, lines);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException failure) {
            LOGGER.at(Level.WARNING).withCause(failure)
                    .log("Phasing: cannot write %s; world levels left as they are", file);
            return false;
        }
    }

    /**
     * Only LinkageError is caught; any other exception reaches the caller.
     */
    private static void guard(@Nonnull Runnable work) {
        if (disabled) {
            return;
        }
        try {
            work.run();
        } catch (LinkageError failure) {
            // Once set, neither the systems nor syncNow do any more work for the rest of the
            // session.
            disabled = true;
            LOGGER.at(Level.WARNING).withCause(failure).log(
                    "Phasing world unlock disabled: this server's augment block API is not supported. "
                            + "Lab blocks listed in %s files stay at their raised level until FT runs on a supported server.",
                    RECORD_FILE);
        }
    }

    /** Applies the world's mode to each lab block as it is added to the store. */
    static final class LoadSystem extends RefSystem<ChunkStore> {

        @Override
        public Query<ChunkStore> getQuery() {
            // Only blocks that have BlockStateInfo are handled, because apply needs it to find the
            // world position.
            return Query.and(AugmentBlock.getComponentType(), BlockModule.BlockStateInfo.getComponentType());
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<ChunkStore> ref,
                                  @Nonnull AddReason reason,
                                  @Nonnull Store<ChunkStore> store,
                                  @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
            World world = store.getExternalData().getWorld();
            if (disabled || !TempleLabState.isTempleWorld(world)) {
                return;
            }
            // The ref may be gone by the time the task runs on the world thread, which is why it
            // is checked for validity.
            world.execute(() -> guard(() -> {
                if (!ref.isValid()) {
                    return;
                }
                AugmentBlock block = store.getComponent(ref, AugmentBlock.getComponentType());
                // Only AddReason.LOAD counts as loaded; that lets a record be dropped, or a marked
                // block be lowered again.
                if (block != null && apply(world, ref, block, true, reason == AddReason.LOAD)) {
                    LOGGER.at(Level.INFO).log("Phasing: world unlock %s %s level %d",
                            Phasing.isActive(world) ? "raised" : "restored",
                            block.getProgressionKey(), block.getCurrentLevel());
                }
            }));
        }

        /**
         * Removal needs no handling, because records are keyed by position and kept until the
         * block loads again.
         */
        @Override
        public void onEntityRemove(@Nonnull Ref<ChunkStore> ref,
                                   @Nonnull RemoveReason reason,
                                   @Nonnull Store<ChunkStore> store,
                                   @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        }
    }

    /** Syncs the loaded lab blocks at a fixed interval. */
    static final class SyncSystem extends DelayedSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {

        SyncSystem() {
            super(1.0F);
        }

        /**
         * Being a RunWhenPausedSystem, this tick also runs while the game is paused.
         */
        @Override
        public void delayedTick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
            World world = store.getExternalData().getWorld();
            if (disabled || !TempleLabState.isTempleWorld(world)) {
                return;
            }
            guard(() -> sync(world, store));
        }
    }
}
