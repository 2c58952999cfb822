/*
 * Tests the standalone /ft subcommands run by an admin in chat: weather taking a preset, an asset
 * name or none into config.json and the temple, time taking a preset or clock time and refusing a
 * bad one, debug flipping and refusing a bad word, reload reading an edited config.json, and status
 * reporting the live settings.
 */
package com.talnerex.forgottentemple.commands.subcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.talnerex.forgottentemple.TempleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test boots its own server on a temporary root and sends commands as the admin player.
 */
class FtSubcommandsTest {

    @TempDir
    Path root;

    @Test
    void weatherTakesAPresetAnAssetNameOrNone() {
        try (TempleServer server = TempleServer.boot(root)) {
            // The preset "Rain" is stored as the asset name "Zone1_Rain".
            assertEquals(List.of("Forced weather set to: Zone1_Rain"), server.asAdmin("ft weather Rain"));
            assertEquals("Zone1_Rain", server.config().get("ForcedWeather").getAsString());
            // The temple world picks up the forced weather only after settle.
            server.settle(server.temple());
            assertEquals("Zone1_Rain", server.temple().getWorldConfig().getForcedWeather());

            // A full asset name is kept as given, with an extra line saying the asset is used
            // directly.
            assertEquals(List.of("Using weather asset: Zone3_Snow_Heavy", "Forced weather set to: Zone3_Snow_Heavy"),
                    server.asAdmin("ft weather Zone3_Snow_Heavy"));
            // "off" writes JSON null, and the temple then has no forced weather.
            assertEquals(List.of("Forced weather disabled - weather is now dynamic."), server.asAdmin("ft weather off"));
            assertTrue(server.config().get("ForcedWeather").isJsonNull());
            server.settle(server.temple());
            assertNull(server.temple().getWorldConfig().getForcedWeather());
        }
    }

    @Test
    void timeStoresAPresetOrClockTimeAndRefusesABadOne() {
        try (TempleServer server = TempleServer.boot(root)) {
            // The preset "dusk" is stored as the clock time 18:00.
            assertEquals(List.of("Time frozen to: 18:00"), server.asAdmin("ft time dusk"));
            assertEquals("18:00", server.config().get("FreezeTime").getAsString());
            assertEquals("Invalid time format: 24:00", server.asAdmin("ft time 24:00").get(0));
            assertEquals("18:00", server.plugin.getFreezeTime());
            assertEquals(List.of("Time unfrozen - time is now dynamic."), server.asAdmin("ft time none"));
            assertTrue(server.config().get("FreezeTime").isJsonNull());
        }
    }

    @Test
    void debugFlipsOrSetsTheFlagAndRefusesABadWord() {
        try (TempleServer server = TempleServer.boot(root)) {
            // A bare "debug" flips the flag, here from off to on.
            assertEquals(List.of("Debug mode enabled - verbose logging active."), server.asAdmin("ft debug"));
            assertTrue(server.config().get("Debug").getAsBoolean());
            assertEquals(List.of("Debug mode is already enabled."), server.asAdmin("ft debug on"));
            assertEquals(List.of("Usage: /ft debug [on/off]"), server.asAdmin("ft debug maybe"));
            assertTrue(server.plugin.isDebugMode());
        }
    }

    @Test
    void reloadAppliesAnEditedConfigFile() throws IOException {
        try (TempleServer server = TempleServer.boot(root)) {
            // config() gives the parsed config.json; editing it and writing the file back changes
            // nothing until reload reads it.
            JsonObject config = server.config();
            config.addProperty("DisablePvP", false);
            Files.writeString(server.plugin.getDataDirectory().resolve("config.json"), config.toString());

            assertEquals(List.of("Forgotten Temple configuration reloaded!"), server.asAdmin("ft reload"));
            // After reload the plugin reports PvP no longer disabled, and once the temple settles
            // its world config has PvP on.
            assertFalse(server.plugin.isPvPDisabled());
            server.settle(server.temple());
            assertTrue(server.temple().getWorldConfig().isPvpEnabled());
        }
    }

    @Test
    void statusReportsTheLiveSettings() {
        try (TempleServer server = TempleServer.boot(root)) {
            // godmode and time are changed first so the status lines show live values rather than
            // defaults.
            server.asAdmin("ft world godmode on");
            server.asAdmin("ft time day");

            List<String> status = server.asAdmin("ft status");
            assertEquals("=== Forgotten Temple Settings ===", status.get(0));
            // containsAll checks the lines without regard to order, and the full status is the
            // failure message; the time line shows the preset name with its clock time, "day
            // (12:00)".
            assertTrue(status.containsAll(List.of(
                    "  pvp - PvP (whole temple): OFF",
                    "  godmode - Player invulnerability (whole temple): ON",
                    "  Forced Weather: Forgotten_Temple",
                    "  Frozen Time: day (12:00)",
                    "  Temple Layout: Chapter1",
                    "  Debug logging: OFF")), String.join("\n", status));
        }
    }
}
