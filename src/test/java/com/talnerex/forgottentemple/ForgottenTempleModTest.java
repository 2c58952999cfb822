/*
 * Tests the plugin's start: config.json written with its defaults, old and malformed configs, the
 * temple created from the template once all worlds have loaded and the settings applied to it when
 * it starts, an existing temple kept on the next start, and the stores written on shutdown.
 */
package com.talnerex.forgottentemple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.talnerex.forgottentemple.phasing.Phasing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgottenTempleModTest {

    /**
     * Every key config.json gets on a first start. It is compared as parsed JSON, so the order of
     * the keys here does not matter.
     */
    private static final String DEFAULTS = "{\"Debug\": false, \"ProtectTempleNPCs\": true,"
            + " \"ProtectWildlife\": true, \"ProtectHostiles\": false, \"ProtectStations\": true,"
            + " \"ProtectPortals\": true, \"AllowBreakPortals\": false, \"ProtectSpawn\": true,"
            + " \"ProtectWorld\": true, \"DisableMobs\": true, \"DisablePvP\": true, \"DisableFallDamage\": true,"
            + " \"ItemLoss\": false, \"NPCDamageable\": false, \"ProtectNPCsAtSpawn\": true, \"GodMode\": false,"
            + " \"GodModeAtSpawn\": true, \"FreezeNPCs\": false, \"WorldClosed\": false, \"Phasing\": false,"
            + " \"PerPlayerMerchantStock\": false, \"ForcedWeather\": \"Forgotten_Temple\","
            + " \"FreezeTime\": \"instance\", \"TempleLayout\": \"Chapter1\"}";

    @TempDir
    Path root;

    /**
     * config.json sits in the plugin's data folder under mods.
     */
    private static JsonObject savedConfig(Path root) throws IOException {
        return JsonParser.parseString(Files.readString(
                root.resolve("mods/Talnerex_ForgottenTemple/config.json"))).getAsJsonObject();
    }

    /** What the server logs while {@code run} runs. */
    private static String logOf(Runnable run) {
        // The server logs to System.err here, so the stream is swapped for a buffer while run
        // executes.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            run.run();
        } finally {
            // Restored in finally, so a failing assertion inside run cannot leave later output
            // going into the buffer.
            System.setErr(err);
        }
        return log.toString();
    }

    /**
     * Using the world as the Executor reads its time resource on the world's own thread; join
     * waits for the value.
     */
    private static Instant clock(World world) {
        return CompletableFuture.supplyAsync(() -> world.getEntityStore().getStore()
                .getResource(WorldTimeResource.getResourceType()).getGameTime(), world).join();
    }

    @Test
    void theFirstStartWritesEveryKeyAtItsDefault() throws IOException {
        // No config is passed in, so the file on disk comes from the first start alone; close
        // writes the stores too.
        TempleServer.boot(root).close();

        assertEquals(JsonParser.parseString(DEFAULTS), savedConfig(root));
    }

    @Test
    void anOldConfigIsMigratedWithItsNotesLoggedAndAMalformedOneReplacedByTheDefaults() throws IOException {
        // Two agreeing station keys are merged, and DisablePvP false is a current key that is
        // kept.
        String log = logOf(() -> TempleServer.boot(root.resolve("old"),
                "{\"ProtectLattice\": false, \"ProtectMemory\": false, \"DisablePvP\": false}").close());
        // The JSON is cut off, so it cannot be parsed.
        TempleServer.boot(root.resolve("bad"), "{\"DisablePvP\": fal").close();

        assertTrue(log.contains("[INFO] [ForgottenTemple] Config: merged ProtectLattice, ProtectMemory"
                + " into ProtectStations = false"));
        // Expected result: every default plus the merged ProtectStations false and the kept
        // DisablePvP false.
        JsonObject migrated = JsonParser.parseString(DEFAULTS).getAsJsonObject();
        migrated.addProperty("ProtectStations", false);
        migrated.addProperty("DisablePvP", false);
        assertEquals(migrated, savedConfig(root.resolve("old")));
        // The unparseable file is replaced by the plain defaults rather than patched.
        assertEquals(JsonParser.parseString(DEFAULTS), savedConfig(root.resolve("bad")));
    }

    @Test
    void allWorldsLoadedCreatesTheTempleAndItsStartAppliesTheSettings() {
        try (TempleServer server = TempleServer.boot(root)) {
            World temple = server.temple();
            assertNotNull(temple);
            // The template's region file from TempleServer.writeTemplate now sits in the new
            // temple's save folder.
            assertTrue(Files.isRegularFile(temple.getSavePath().resolve("chunks/0.0.region.bin")));
            WorldConfig config = temple.getWorldConfig();
            assertEquals(ForgottenTempleMod.BASE_GAMEPLAY_CONFIG, config.getGameplayConfig());
            // The default FreezeTime "instance" pauses the game time, holding it at 08:00 on the
            // first day.
            assertTrue(config.isGameTimePaused());
            assertEquals(Instant.parse("0001-01-01T08:00:00Z"), config.getGameTime());
            // The running clock of the world must match the saved config, not only the saved
            // field.
            assertEquals(config.getGameTime(), clock(temple));
            assertEquals("Forgotten_Temple", config.getForcedWeather());
            // With DisablePvP, DisableFallDamage and DisableMobs true and FreezeNPCs false, each
            // of these flags is off.
            assertFalse(config.isPvpEnabled());
            assertFalse(config.isFallDamageEnabled());
            assertFalse(config.isSpawningNPC());
            assertFalse(config.isSpawnMarkersEnabled());
            assertFalse(config.isAllNPCFrozen());
        }
    }

    @Test
    void aSecondStartKeepsTheTempleReportsItsLayoutAndAppliesTheChangedSettings() {
        // The first boot creates the temple; its UUID is kept to check that the second boot reuses
        // it.
        UUID created;
        try (TempleServer server = TempleServer.boot(root)) {
            created = server.temple().getWorldConfig().getUuid();
        }
        // Each value here flips a default, and FreezeTime "night" moves the clock.
        String settings = "{\"DisablePvP\": false, \"DisableFallDamage\": false, \"DisableMobs\": false,"
                + " \"FreezeNPCs\": true, \"ForcedWeather\": \"Rain\", \"FreezeTime\": \"night\"}";

        String log = logOf(() -> {
            try (TempleServer server = TempleServer.boot(root, settings)) {
                World temple = server.temple();
                WorldConfig config = temple.getWorldConfig();
                // Same UUID: the existing world is loaded, not created again from the template.
                assertEquals(created, config.getUuid());
                assertEquals("ForgottenTemple_PF", config.getGameplayConfig());
                // The clock moves forward from the saved 08:00 to the next 03:00.
                assertEquals(Instant.parse("0001-01-02T03:00:00Z"), config.getGameTime());
                assertEquals(config.getGameTime(), clock(temple));
                assertEquals("Rain", config.getForcedWeather());
                // Each disabled feature is back on now that its Disable key is false, and
                // FreezeNPCs true freezes every NPC.
                assertTrue(config.isPvpEnabled());
                assertTrue(config.isFallDamageEnabled());
                assertTrue(config.isSpawningNPC());
                assertTrue(config.isSpawnMarkersEnabled());
                assertTrue(config.isAllNPCFrozen());
            }
        });

        // On the second start the layout is reported for the existing world, and no world is
        // created.
        assertTrue(log.contains("Temple layout in use: Chapter1 (existing world, config TempleLayout is Chapter1)"));
        assertFalse(log.contains("Creating new temple world"));
    }

    @Test
    void shutdownWritesThePhasingAndMerchantStores() throws IOException {
        Path data = root.resolve("mods/Talnerex_ForgottenTemple");
        // Built the same way TempleServer.join names players, so this UUID matches a joined "Ada".
        UUID ada = TempleServer.uuid("Ada");
        try (TempleServer server = TempleServer.boot(root)) {
            // Starting the server writes neither store; they are written only at shutdown.
            assertFalse(Files.exists(data.resolve("phasing.json")));
            assertFalse(Files.exists(data.resolve("merchant_stock.json")));
            // Raises Ada's GATE level to 2 in memory; closing the try block shuts the plugin down,
            // and that writes the stores.
            Phasing.store().raise(ada, Phasing.GATE, 2);
        }
        JsonObject saved = JsonParser.parseString(Files.readString(data.resolve("phasing.json"))).getAsJsonObject();
        // phasing.json keys each player by UUID string and keeps their levels under "levels", by
        // gate name.
        assertEquals(2, saved.getAsJsonObject(ada.toString()).getAsJsonObject("levels").get(Phasing.GATE).getAsInt());
        // The merchant store file is written even though no trade took place.
        assertTrue(Files.isRegularFile(data.resolve("merchant_stock.json")));
    }
}
