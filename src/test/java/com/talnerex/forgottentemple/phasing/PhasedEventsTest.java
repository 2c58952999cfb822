/*
 * Tests PhasedEvents as players power the temple generator under phasing: the first power-up
 * starts the global first breach once, a later player's starts a copy owned by and placed near
 * that player, and a breach already open near a player opens no copy while one far away does.
 */
package com.talnerex.forgottentemple.phasing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.adventure.wilderness.component.Wilderness;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventManager;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventsConfig;
import com.hypixel.hytale.builtin.adventure.worldevents.context.LocationContext;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.BsonDocument;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhasedEventsTest {

    /**
     * The id of the global breach asset. events() accepts it without a location, since its asset
     * has no forks that could give it one.
     */
    private static final String FIRST_BREACH = "Goblin_Breach_Event";

    @TempDir
    Path root;

    /**
     * Phasing on, the breach assets and the default world's event config in place, and a player
     * standing at each x with wilderness 10 blocks east.
     */
    private static List<PlayerRef> lab(TempleServer server, String... players) {
        server.asAdmin("/ft phasing lab on");
        // The first breach has a single stage and no forks, so it never gains a location context.
        WorldEvent.Asset.getAssetMap().register(FIRST_BREACH,
                WorldEvent.Asset.CODEC.decode(BsonDocument.parse("{\"Stages\": [{\"Id\": 0}]}")));
        // A copy moves from stage 0 to stage 1 through a Location condition of type
        // ForgottenTemple_PlayerLocation with MaxDistance 64. This is how a copy comes to carry a
        // place near its player, which events() reads.
        WorldEvent.Asset.getAssetMap().register(PhasedEvents.COPY_EVENT, WorldEvent.Asset.CODEC.decode(BsonDocument.parse(
                "{\"Stages\": [{\"Id\": 0, \"Forks\": [{\"Conditions\": [{\"Type\": \"Location\", \"Location\":"
                        + " {\"Type\": \"ForgottenTemple_PlayerLocation\", \"MaxDistance\": 64}}], \"Next\": 1}]},"
                        + " {\"Id\": 1}]}")));
        // The Default gameplay config gets a world events config with 512, the exclusion radius
        // the last test relies on, and one record that binds FIRST_EVENT_ID to the first breach
        // asset.
        GameplayConfig.register(new GameplayConfig("Default")).getPluginConfig().put(new WorldEventsConfig(512,
                List.of(new WorldEventRecord(PhasedEvents.FIRST_EVENT_ID, FIRST_BREACH, false))));
        List<PlayerRef> out = new ArrayList<>();
        for (int i = 0; i < players.length; i++) {
            PlayerRef player = server.join(players[i]);
            // Players are 1000 blocks apart on x: Ada at 0 and Bob at 1000. Each one's wilderness
            // lies 10 blocks east, so Bob's copy is expected at 1010.
            int x = 1000 * i;
            // Components are set on the default world's thread, and the loop waits for each player
            // before joining the next one.
            CompletableFuture.runAsync(() -> {
                Ref<EntityStore> ref = player.getReference();
                ref.getStore().putComponent(ref, TransformComponent.getComponentType(),
                        new TransformComponent(new Transform(x, 64, 0)));
                Wilderness wilderness = new Wilderness(new Vector3i(x, 64, 0));
                wilderness.getPositions().add(new Vector3i(x + 10, 64, 0));
                ref.getStore().putComponent(ref, Wilderness.getComponentType(), wilderness);
            }, server.universe.getDefaultWorld()).join();
            out.add(player);
        }
        return out;
    }

    /** The player powers the temple generator; returns once the starts it queued have run. */
    private static void power(TempleServer server, PlayerRef player) {
        World temple = server.temple();
        // The power-up runs on the temple thread. Settling the default world afterwards lets the
        // event starts it queued there run before the caller checks.
        CompletableFuture.runAsync(() -> PhasedEvents.onGeneratorPowered(player.getReference(), player, temple),
                temple).join();
        server.settle(server.universe.getDefaultWorld());
    }

    /** The events running in the default world once each has found its place, as "asset uuid @ place". */
    private static List<String> events(TempleServer server) throws InterruptedException {
        World main = server.universe.getDefaultWorld();
        Store<EntityStore> store = main.getEntityStore().getStore();
        // Polls every 20 ms until each event other than the first breach shows a place, for at
        // most 101 tries. After that it returns whatever is running, and the assertions decide.
        for (int i = 0; ; i++) {
            List<String> out = CompletableFuture.supplyAsync(() -> {
                List<String> found = new ArrayList<>();
                store.getResource(WorldEventManager.getResourceType()).forEach(found, (event, list) -> {
                    List<Vector3i> at = new ArrayList<>();
                    event.context.forEach(LocationContext.class, at, null, (c, places, unused) -> places.add(c.location()));
                    // Only the x of the first location is kept, which is enough to tell 1010 from
                    // 0 or 1000.
                    list.add(event.asset + " " + event.uuid + (at.isEmpty() ? "" : " @ " + at.get(0).x));
                });
                // Natural ordering keeps the list stable across polls, so two calls can be
                // compared with assertEquals.
                found.sort(null);
                return found;
            }, main).join();
            if (out.stream().allMatch(e -> e.startsWith(FIRST_BREACH) || e.contains("@")) || i == 100) {
                return out;
            }
            Thread.sleep(20);
        }
    }

    private static String copyOwners(TempleServer server) throws Exception {
        // The file holds lines of "copyUuid ownerUuid". strip drops the trailing newline, so a
        // single copy compares as one line.
        return Files.readString(server.plugin.getDataDirectory().resolve("phasing-breach-copies.txt")).strip();
    }

    @Test
    void theFirstBreachStartsOnceAndALaterPlayerGetsACopyNearThem() throws Exception {
        try (TempleServer server = TempleServer.boot(root)) {
            List<PlayerRef> players = lab(server, "Ada", "Bob");
            PlayerRef ada = players.get(0);
            PlayerRef bob = players.get(1);

            // The first breach always runs under the fixed FIRST_EVENT_ID, so its entry can be
            // written out in full.
            String first = FIRST_BREACH + " " + PhasedEvents.FIRST_EVENT_ID;
            power(server, ada);
            assertEquals(List.of(first), events(server));
            assertEquals(ada.getUuid(), PhasedEvents.firstOwner());

            power(server, bob);
            List<String> running = events(server);
            assertEquals(2, running.size());
            assertTrue(running.remove(first));
            // The copy's uuid is random, so it is read from the second field and checked against
            // the expected text and the owners file.
            String copy = running.get(0).split(" ")[1];
            assertEquals(PhasedEvents.COPY_EVENT + " " + copy + " @ 1010", running.get(0));
            assertEquals(copy + " " + bob.getUuid(), copyOwners(server));
        }
    }

    @Test
    void aBreachOpenNearAPlayerOpensNoCopyButOneFarAwayDoes() throws Exception {
        try (TempleServer server = TempleServer.boot(root)) {
            List<PlayerRef> players = lab(server, "Ada", "Bob");
            PlayerRef bob = players.get(1);
            // With the flag already raised, Bob's power-up yields one event, which the owners file
            // records as his copy, instead of the global first breach.
            GameFlagsResource.get().raise(PhasedEvents.GENERATOR_FOUND_FLAG, 1);

            power(server, bob);
            List<String> bobs = events(server);
            assertEquals(1, bobs.size());
            assertEquals(bobs.get(0).split(" ")[1] + " " + bob.getUuid(), copyOwners(server));
            // A second power-up by Bob leaves the events unchanged, because his own copy is open
            // near him, and he is told so.
            power(server, bob);
            assertEquals(bobs, events(server));
            assertTrue(bob.sentMessages().contains(
                    "A goblin breach is already open near you; no extra breach was opened for you."));

            // Bob's copy is 1010 blocks from Ada, beyond the exclusion radius of 512.
            power(server, players.get(0));
            // Ada at x 0 is 1010 blocks from Bob's copy, so her power-up opens a second event.
            assertEquals(2, events(server).size());
        }
    }
}
