/*
 * Tests the one-time Goblin Lab resync run when the temple starts: the signals for a powered lab
 * sent to its trigger volumes and the marker written, no second run once the marker exists, and the
 * run held back while phasing is on until a start with phasing off.
 */
package com.talnerex.forgottentemple.lab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.triggervolumes.TriggerVolumesPlugin;
import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.builtin.triggervolumes.manager.VolumeEntry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.StartWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempleLabResyncTest {

    /**
     * One entry per signal the lab should receive, as "volume key=value" in the form signals()
     * builds: two for the generator volume, then one for the teleporter, in the order drainEvents
     * gives them.
     */
    private static final List<String> LAB_SIGNALS = List.of("Generator GoblinLabPower=On",
            "Generator GoblinLabSync=On", "Teleporter GoblinLabTeleporter=On");

    @TempDir
    Path root;

    /**
     * The listener is registered on the global bus through its own registry, so that forgetTheLab
     * can drop it after each test and a later test's starts do not add a second set of stations.
     */
    private final EventRegistry savedLab = new EventRegistry(EventBus.get());

    /** Each temple start brings back what its save holds: a powered generator, a teleporter, their volumes. */
    @BeforeEach
    void restoreTheLabOnEachStart() {
        // FIRST priority places the stations and volumes before listeners of later priority handle
        // the same start, so anything reacting to the start finds the lab already there.
        savedLab.registerGlobal(EventPriority.FIRST, StartWorldEvent.class, event -> {
            World world = event.getWorld();
            // Worlds other than the temple, such as the default world, get no lab.
            if (!TempleLabState.isTempleWorld(world)) {
                return;
            }
            // The generator sits at x 100 and the teleporter at x 104, both at y 64 and z 100; the
            // volumes below use the same coordinates.
            station(world, 100, "goblin_lab_power");
            station(world, 104, "goblin_lab_teleporter");
            TriggerVolumeManager volumes = world.getEntityStore().getStore()
                    .getResource(TriggerVolumesPlugin.get().getManagerResourceType());
            volumes.addVolume(new VolumeEntry("Generator", new Vector3d(100, 64, 100), "RequiresPower=true"));
            volumes.addVolume(new VolumeEntry("Teleporter", new Vector3d(104, 64, 100), "GoblinLabTeleporter=true"));
        });
    }

    @AfterEach
    void forgetTheLab() {
        savedLab.shutdown();
    }

    private static void station(World world, int x, String key) {
        Holder<ChunkStore> holder = new Holder<>();
        holder.putComponent(AugmentBlock.getComponentType(), new AugmentBlock(key, 0, 1));
        BlockModule.addBlockEntity(world, x, 64, 100, holder);
    }

    /** The signals the temple's volumes received so far, as "volume key=value". */
    private static List<String> signals(TempleServer server) {
        World temple = server.temple();
        // The query runs on the temple's world thread, with the world as the executor, and the
        // test thread joins it. drainEvents empties the queue, so each call returns only the
        // signals sent since the previous call. Only the first tag of each event is shown.
        return CompletableFuture.supplyAsync(() -> temple.getEntityStore().getStore()
                .getResource(TriggerVolumesPlugin.get().getManagerResourceType()).drainEvents().stream()
                .map(e -> e.volumeId() + " " + e.tags().get(0).key() + "=" + e.tags().get(0).value())
                .toList(), temple).join();
    }

    private static Path marker(TempleServer server) {
        return server.temple().getSavePath().resolve(TempleLabResync.MARKER_FILE);
    }

    /** Waits for the marker the resync writes after its settle delay. */
    private static void awaitMarker(TempleServer server) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. A timeout does not throw here; the
        // assertions that follow fail instead.
        for (int i = 0; i < 100 && !Files.exists(marker(server)); i++) {
            Thread.sleep(50);
        }
        // Once the marker is there, the temple world is settled before its signals are read.
        server.settle(server.temple());
    }

    @Test
    void theFirstStartSendsTheLabSignalsAndALaterStartNone() throws Exception {
        // Both boots use the same temp root, so the second boot starts from the save and marker
        // the first one left.
        try (TempleServer server = TempleServer.boot(root)) {
            awaitMarker(server);
            // The marker holds "1" followed by a newline.
            assertEquals("1\n", Files.readString(marker(server)));
            assertEquals(LAB_SIGNALS, signals(server));
        }
        try (TempleServer server = TempleServer.boot(root)) {
            // The marker already exists, so it cannot signal the end of the delay; a fixed sleep
            // is used instead.
            Thread.sleep(1500); // longer than the resync's settle delay
            server.settle(server.temple());
            // An empty list means the second start resent nothing.
            assertEquals(List.of(), signals(server));
        }
    }

    @Test
    void whilePhasingIsOnTheResyncWaitsForAStartWithoutIt() throws Exception {
        // Phasing is switched on through the boot's JSON config rather than by a command.
        try (TempleServer server = TempleServer.boot(root, "{\"Phasing\": true}")) {
            Thread.sleep(1500);
            server.settle(server.temple());
            // While phasing is on, no marker is written and no signal is sent, so the run is still
            // owed.
            assertFalse(Files.exists(marker(server)));
            assertEquals(List.of(), signals(server));
            // Phasing is turned off before shutdown, so the next boot over the same root starts
            // with it off.
            server.asAdmin("/ft phasing lab off");
        }
        try (TempleServer server = TempleServer.boot(root)) {
            // With phasing now off, this start performs the run that was held back and sends the
            // full set of signals.
            awaitMarker(server);
            assertEquals(LAB_SIGNALS, signals(server));
        }
    }
}
