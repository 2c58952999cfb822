/*
 * Resends the Goblin Lab trigger-volume signals once per world, tracked by a version number in a
 * marker file in the world's save directory. runOnce checks the marker and phasing, then requests
 * the lab chunk sections asynchronously and hands control to the world thread. holdAndResync pins
 * each section and its column and collects the matching undo actions in one shared list. After a
 * settle delay, resync reads the station levels through TempleLabState, builds the batch with
 * signalsFor, enqueues one event per matching volume, writes the marker, and schedules the release
 * list. Every path that took holds ends by running that release list.
 */
package com.talnerex.forgottentemple.lab;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.builtin.triggervolumes.TriggerVolumesPlugin;
import com.hypixel.hytale.builtin.triggervolumes.effect.SignalTag;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEventType;
import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.builtin.triggervolumes.manager.VolumeEntry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.talnerex.forgottentemple.phasing.CraftGate;
import com.talnerex.forgottentemple.phasing.Phasing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Re-sends the Goblin Lab signals to the lab's trigger volumes once per world.
 *
 * <p>Steps, run once per world and recorded in a marker file:</p>
 * <ol>
 * <li>load the lab chunk sections,</li>
 * <li>keep those sections (and their columns) loaded,</li>
 * <li>wait a short settle delay,</li>
 * <li>send the power signals to the RequiresPower=true volumes, then a sync
 *     signal for each built recipe station and the teleporter,</li>
 * <li>release the sections after a delay.</li>
 * </ol>
 *
 * <p>The resync is deferred while per-player phasing is on or a crafted world
 * unlock is still pending; the world then stays pending for a later start.</p>
 */
public final class TempleLabResync {

    /**
     * Resolved against the world's save path, so each world keeps its own record; the file holds
     * VERSION as text.
     */
    static final String MARKER_FILE = ".forgotten-temple-lab-resync";
    /**
     * readMarker returning at least this value means the resync is done, so raising it makes every
     * world with a lower recorded number run again.
     */
    static final int VERSION = 1;

    /**
     * A level of at least 1 on this key gates every signal in signalsFor and the
     * powered-but-no-volumes check in resync.
     */
    static final String POWER_KEY = "goblin_lab_power";

    static final String TELEPORTER_KEY = "goblin_lab_teleporter";

    /**
     * Serves both as the asset tag used to look up target volumes and as the marker by which
     * resync counts power signals.
     */
    static final String POWER_TAG = "RequiresPower=true";

    // Recipe station keys and the letter used in their signal tags.
    static final Map<String, String> RECIPE_KEYS = Map.of(
        "goblin_lab_recipe_a", "A",
        "goblin_lab_recipe_b", "B",
        "goblin_lab_recipe_c", "C");

    // Station keys whose levels decide which signals are sent.
    static final List<String> STATION_KEYS = List.of(
        POWER_KEY, TELEPORTER_KEY,
        "goblin_lab_recipe_a", "goblin_lab_recipe_b", "goblin_lab_recipe_c");

    /**
     * Time between taking the holds and sending the signals; the wait runs on the world executor.
     */
    private static final long SETTLE_SECONDS = 1L;
    /**
     * How long the holds outlast the send, or the deferral, before the release list runs.
     */
    private static final long RELEASE_DELAY_SECONDS = 15L;

    // Chunk section coordinates of the lab.
    private static final int[][] LAB_SECTIONS = {
        {155, 5, 157},
        {158, 5, 156}
    };

    /**
     * matchTag selects the receiving volumes by asset tag, while key and value form the single
     * SignalTag they receive.
     */
    record Signal(String matchTag, String key, String value) {

        @Override
        public String toString() {
            return key + "=" + value + " -> " + matchTag;
        }

    }

    private TempleLabResync() {
    }

    /** Schedules the one-time resync for this world, if it is still pending. */
    public static void runOnce(@Nonnull World world, @Nonnull HytaleLogger logger) {
        Path marker = world.getSavePath().resolve(MARKER_FILE);
        // A missing or unparsable marker reads as 0, so that world runs.
        if (readMarker(marker) >= VERSION) {
            logger.at(Level.INFO).log("Goblin Lab resync already done in %s (%s)", world.getName(), marker);
            return;
        }
        // Leave the world pending while per-player phasing is on.
        if (Phasing.isActive(world)) {
            logger.at(Level.INFO).log("Goblin Lab resync in %s deferred: per-player phasing is on", world.getName());
            return;
        }
        // A LinkageError from a chunk or trigger volume API absent at runtime disables the resync
        // instead of propagating; this only covers the synchronous part.
        try {
            ChunkStore chunkStore = world.getChunkStore();
            List<CompletableFuture<Ref<ChunkStore>>> loads = new ArrayList<>();
            for (int[] section : LAB_SECTIONS) {
                loads.add(chunkStore.getChunkSectionReferenceAsync(section[0], section[1], section[2], 6));
            }
            // allOf fails if any single load fails, and nothing has been held yet, so there is
            // nothing to release; the callback may run on whichever thread finished a load, which
            // is why holding is handed to world.execute.
            CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).whenComplete((ignored, loadFailure) -> {
                if (loadFailure != null) {
                    logger.at(Level.WARNING).withCause(loadFailure)
                        .log("Goblin Lab resync in %s skipped: lab sections did not load", world.getName());
                    return;
                }
                // Hold and signal on the world thread.
                world.execute(() -> holdAndResync(world, logger, marker, loads));
            });
        } catch (LinkageError failure) {
            logger.at(Level.WARNING).withCause(failure)
                .log("Goblin Lab resync disabled: this server's chunk or trigger volume API is not supported");
        }
    }

    private static void holdAndResync(
            @Nonnull World world,
            @Nonnull HytaleLogger logger,
            @Nonnull Path marker,
            @Nonnull List<CompletableFuture<Ref<ChunkStore>>> loads) {
        // Undo actions for every keep-loaded taken, shared with resync, which alone decides when
        // they run.
        List<Runnable> releases = new ArrayList<>();
        try {
            ChunkStore chunkStore = world.getChunkStore();
            for (CompletableFuture<Ref<ChunkStore>> load : loads) {
                // join does not block here because allOf already completed normally.
                hold(chunkStore, load.join(), releases);
            }
        } catch (RuntimeException | LinkageError failure) {
            logger.at(Level.WARNING).withCause(failure).log("Goblin Lab resync in %s failed", world.getName());
            // Undoes holds already taken, e.g. if the second section is invalid, the first section
            // and its column are released at once.
            releases.forEach(Runnable::run);
            return;
        }

        // The world is passed as the executor, so resync runs on the world thread after the delay.
        CompletableFuture.delayedExecutor(SETTLE_SECONDS, TimeUnit.SECONDS, world).execute(() ->
            resync(world, logger, marker, releases));
    }

    private static void resync(
            @Nonnull World world,
            @Nonnull HytaleLogger logger,
            @Nonnull Path marker,
            @Nonnull List<Runnable> releases) {
        // Phasing or a pending crafted world unlock may have started since the
        // world was queued; leave the world pending and just release the hold.
        if (Phasing.isActive(world) || CraftGate.worldUnlockPending(world)) {
            logger.at(Level.INFO)
                .log("Goblin Lab resync in %s deferred: lab levels raised for per-player crafting are not restored yet",
                    world.getName());
            // The marker is not written, so a later runOnce retries, but the holds are still
            // released on the normal delay.
            CompletableFuture.delayedExecutor(RELEASE_DELAY_SECONDS, TimeUnit.SECONDS, world).execute(() ->
                releases.forEach(Runnable::run));
            return;
        }
        try {
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (String key : STATION_KEYS) {
                // With no actor and no target block, getLevel scans the augment blocks in the
                // temple world and reads the game flag elsewhere; phased keys cannot read 0 here
                // because phasing was just checked off.
                levels.put(key, TempleLabState.getLevel(null, world, null, key));
            }
            TriggerVolumeManager manager = world.getEntityStore().getStore()
                .getResource(TriggerVolumesPlugin.get().getManagerResourceType());

            List<String> sent = new ArrayList<>();
            int powered = 0;
            for (Signal signal : signalsFor(levels)) {
                int count = send(manager, signal);
                // Both power signals target the same volumes, so three power volumes give powered
                // = 6.
                if (POWER_TAG.equals(signal.matchTag())) {
                    powered += count;
                }
                sent.add(signal + " x" + count);
            }
            // A powered generator with no power volumes reached leaves the
            // marker unwritten, so the resync runs again on the next start.
            if (levels.getOrDefault(POWER_KEY, 0) >= 1 && powered == 0) {
                logger.at(Level.WARNING)
                    .log("Goblin Lab resync in %s found a powered generator but no lab volumes; it runs again on the next start", world.getName());
                // This return still runs the finally block, so the holds are released without
                // writing the marker.
                return;
            }
            logger.at(Level.INFO).log(
                "Goblin Lab resync in %s: station levels %s, sections held %d, signals %s",
                world.getName(), levels, releases.size(), sent);
            try {
                // A failed write is only logged; the signals were already enqueued and will be
                // sent again on the next start.
                writeMarker(marker);
            } catch (IOException failure) {
                logger.at(Level.WARNING).withCause(failure)
                    .log("Goblin Lab resync in %s sent its signals but could not write %s; it runs again on the next start", world.getName(), marker);
            }
        } catch (RuntimeException | LinkageError failure) {
            logger.at(Level.WARNING).withCause(failure).log("Goblin Lab resync in %s failed", world.getName());
            // The finally block still schedules the release.
            return;
        } finally {
            // Runs on every exit from the try, including the early return and caught failures.
            CompletableFuture.delayedExecutor(RELEASE_DELAY_SECONDS, TimeUnit.SECONDS, world).execute(() -> {
                releases.forEach(Runnable::run);
                logger.at(Level.INFO).log("Goblin Lab resync released lab sections in %s", world.getName());
            });
        }
    }

    /**
     * Keeps the chunk section and its parent column loaded, adding the matching
     * release actions to {@code releases}.
     */
    private static void hold(@Nonnull ChunkStore chunkStore, Ref<ChunkStore> sectionRef, @Nonnull List<Runnable> releases) {
        // These exceptions are caught in holdAndResync, which then releases earlier holds.
        if (sectionRef == null || !sectionRef.isValid()) {
            throw new IllegalStateException("lab section not present");
        }
        ChunkSection section = chunkStore.getStore().getComponent(sectionRef, ChunkSection.getComponentType());
        if (section == null) {
            throw new IllegalStateException("lab section not loaded");
        }
        // Each keep-loaded added is paired with one release entry, so releases.size() counts
        // sections plus columns, e.g. 4 for two sections that both have columns.
        section.addKeepLoaded();
        releases.add(section::removeKeepLoaded);

        // The column is located by packing the section's x and z with ChunkUtil.indexChunk; a
        // missing column is tolerated, whereas the section is required.
        Ref<ChunkStore> columnRef = chunkStore.getChunkReference(ChunkUtil.indexChunk(section.getX(), section.getZ()));
        WorldChunk column = columnRef == null || !columnRef.isValid() ? null
            : chunkStore.getStore().getComponent(columnRef, WorldChunk.getComponentType());
        if (column != null) {
            column.addKeepLoaded();
            releases.add(column::removeKeepLoaded);
        }
    }

    private static int send(@Nonnull TriggerVolumeManager manager, @Nonnull Signal signal) {
        int tagIndex = AssetRegistry.getTagIndex(signal.matchTag());
        // Integer.MIN_VALUE is treated as an unknown tag, so no events are sent and the count is
        // 0.
        if (tagIndex == Integer.MIN_VALUE) {
            return 0;
        }
        List<SignalTag> tags = List.of(new SignalTag(signal.key(), signal.value()));
        List<VolumeEntry> volumes = manager.getVolumesByTag(tagIndex);
        for (VolumeEntry volume : volumes) {
            // Each matching volume gets one SIGNAL_RECEIVED event as the environment actor, at its
            // own position.
            manager.enqueueVolumeEvent(
                TriggerEventType.SIGNAL_RECEIVED, null, TriggerVolumeManager.ENVIRONMENT_ACTOR_UUID,
                volume.getId(), tags, volume.getPosition(), null);
        }
        // Counts volumes that had an event enqueued, not events confirmed as handled.
        return volumes.size();
    }

    /**
     * Builds the signal batch: nothing without power; otherwise the power and
     * sync signals first, then one sync signal per built recipe station, then
     * the teleporter signal.
     */
    static List<Signal> signalsFor(@Nonnull Map<String, Integer> levels) {
        List<Signal> signals = new ArrayList<>();
        // Missing keys count as 0, so an empty map yields an empty batch.
        if (levels.getOrDefault(POWER_KEY, 0) < 1) {
            return signals;
        }
        signals.add(new Signal(POWER_TAG, "GoblinLabPower", "On"));
        signals.add(new Signal(POWER_TAG, "GoblinLabSync", "On"));
        // The fixed list keeps the order A, B, C, because RECIPE_KEYS from Map.of has no defined
        // iteration order; e.g. power 1, recipe_b 2, teleporter 0 yields Power, Sync, then
        // GoblinLabRecipeB=Sync aimed at GoblinLabRecipeB=true.
        for (String key : List.of("goblin_lab_recipe_a", "goblin_lab_recipe_b", "goblin_lab_recipe_c")) {
            if (levels.getOrDefault(key, 0) >= 1) {
                String tag = "GoblinLabRecipe" + RECIPE_KEYS.get(key);
                signals.add(new Signal(tag + "=true", tag, "Sync"));
            }
        }
        if (levels.getOrDefault(TELEPORTER_KEY, 0) >= 1) {
            signals.add(new Signal("GoblinLabTeleporter=true", "GoblinLabTeleporter", "On"));
        }
        return signals;
    }

    static int readMarker(@Nonnull Path marker) {
        try {
            // strip drops the newline written by writeMarker, so "1\n" reads as 1.
            return Files.isRegularFile(marker) ? Integer.parseInt(Files.readString(marker).strip()) : 0;
        } catch (IOException | NumberFormatException failure) {
            return 0;
        }
    }

    static void writeMarker(@Nonnull Path marker) throws IOException {
        // Overwrites any earlier marker content.
        Files.writeString(marker, VERSION + "\n");
    }

}
