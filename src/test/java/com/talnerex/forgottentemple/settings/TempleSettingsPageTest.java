/*
 * Tests the settings page: a toggle, a select and the reload button sent from one player's page
 * run their commands as that player, and every open page shows the resulting values.
 */
package com.talnerex.forgottentemple.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talnerex.forgottentemple.TempleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempleSettingsPageTest {

    @TempDir
    Path root;

    /** The client of {@code pages} sends {@code json}; waits for the command and the refreshes. */
    private static void gesture(TempleServer server, PageManager pages, String json) {
        pages.receiveData(json).join();
        server.settle(server.universe.getDefaultWorld());
    }

    /**
     * Each run boots its own server under the temporary directory JUnit supplies, so the edited
     * config.json cannot reach other tests.
     */
    @Test
    void aGestureRunsItsCommandAndTheOpenPagesShowTheNewValue() throws IOException {
        try (TempleServer server = TempleServer.boot(root)) {
            server.asAdmin("ft settings");
            PageManager admin = TempleServer.pages(server.universe.getPlayerByUsername("Admin", NameMatching.EXACT_IGNORE_CASE));
            PlayerRef watcher = server.join("Watcher");
            PermissionsModule.get().grant(watcher.getUuid(), "forgottentemple.admin");
            // Watcher gets the admin permission first, and only then does the bare ft command open
            // the same settings page for it, as the read of row 0 below shows.
            CommandManager.get().handleCommand(watcher, "ft").join();
            PageManager other = TempleServer.pages(watcher);
            // Row 0 of the world rows is the Pvp checkbox, and it starts unchecked.
            assertEquals(false, other.getValue("#WorldRows[0] #CheckBox.Value"));

            gesture(server, admin, "{\"Action\": \"Toggle\", \"Row\": \"Pvp\", \"@Checked\": true}");
            // A checked Pvp box means PvP is enabled, so the plugin must stop reporting it as
            // disabled.
            assertFalse(server.plugin.isPvPDisabled());
            assertEquals(true, other.getValue("#WorldRows[0] #CheckBox.Value"));

            gesture(server, admin, "{\"Action\": \"Select\", \"Row\": \"Weather\", \"@Choice\": \"rain\"}");
            // The select sends the choice key, rain, and the plugin stores the weather id
            // Zone1_Rain for it. The watcher's dropdown in row 6 still shows the key.
            assertEquals("Zone1_Rain", server.plugin.getForcedWeather());
            assertEquals("rain", other.getValue("#WorldRows[6] #Dropdown.Value"));

            JsonObject config = server.config();
            config.addProperty("ProtectSpawn", false);
            // The file on disk is changed outside the page, so only the Reload action can bring
            // ProtectSpawn false into the plugin.
            Files.writeString(server.plugin.getDataDirectory().resolve("config.json"), config.toString());
            gesture(server, admin, "{\"Action\": \"Reload\"}");
            // Both pages, the sender's as well as the watcher's, must show the reloaded value.
            assertEquals(false, admin.getValue("#SpawnRows[0] #CheckBox.Value"));
            assertEquals(false, other.getValue("#SpawnRows[0] #CheckBox.Value"));
        }
    }
}
