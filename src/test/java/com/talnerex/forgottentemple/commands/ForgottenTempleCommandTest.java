/*
 * Tests the /ft command tree: the root listing its subcommands to the console and suggesting
 * close names for an unknown word, /ft and /ft settings opening the settings page for a player
 * holding the permission, an option group listing its options and reporting an unknown one, and
 * an option command setting, flipping and saving its setting while refusing a word it does not
 * know.
 */
package com.talnerex.forgottentemple.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talnerex.forgottentemple.TempleServer;
import com.talnerex.forgottentemple.settings.TempleSettingsPage;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test boots a full TempleServer on its own temporary root and drives commands through the
 * real CommandManager.
 */
class ForgottenTempleCommandTest {

    @TempDir
    Path root;

    @Test
    void ftListsTheSubcommandsToTheConsoleAndSuggestsNamesForAnUnknownWord() {
        // try-with-resources closes the server even when an assertion fails, so the next test
        // boots on a clean universe.
        try (TempleServer server = TempleServer.boot(root)) {
            ConsoleSender console = new ConsoleSender();
            // join waits for the command to finish; without it console.sent() could still be empty
            // when read below.
            CommandManager.get().handleCommand(console, "/ft").join();
            CommandManager.get().handleCommand(console, "/ft wether").join();

            // The first message is the whole usage text, read line by line.
            List<String> usage = console.sent().get(0).lines().toList();
            assertEquals("/ft opens the settings page in game. Subcommands:", usage.get(0));
            // skip(2) drops the header and the line after it; each remaining line is cut from
            // index 2 to " - ", so "  weather - ..." yields "weather", and the list order is
            // checked too.
            assertEquals(List.of("settings", "protect", "spawn", "world", "npcs", "phasing", "weather", "time",
                    "debug", "reload", "status"),
                    usage.stream().skip(2).map(line -> line.substring(2, line.indexOf(" - "))).toList());
            String unknown = console.sent().get(1);
            // The closest name comes first: "wether" suggests "/ft weather" before the others.
            assertTrue(unknown.startsWith("server.commands.parsing.error.commandCollectionSubcommandNotFound"
                    + "[subcommand=wether, suggestions=\n/ft weather\n/ft "), unknown);
            // Each suggestion follows "\n/ft ", so the split gives one more piece than there are
            // suggestions: six pieces mean five suggestions.
            assertEquals(5, unknown.split("\n/ft ").length - 1);
        }
    }

    @Test
    void ftAndFtSettingsOpenTheSettingsPageForAPlayerWithThePermission() {
        try (TempleServer server = TempleServer.boot(root)) {
            // A joined player without the permission gets no custom page from /ft.
            PlayerRef stranger = server.join("Stranger");
            CommandManager.get().handleCommand(stranger, "ft").join();
            assertNull(TempleServer.pages(stranger).getCustomPage());

            server.asAdmin("ft");
            PageManager pages = TempleServer.pages(server.universe.getPlayerByUsername("Admin", NameMatching.EXACT_IGNORE_CASE));
            assertInstanceOf(TempleSettingsPage.class, pages.getCustomPage());
            pages.dismiss().join();
            assertEquals(List.of(), server.asAdmin("ft settings"));
            assertInstanceOf(TempleSettingsPage.class, pages.getCustomPage());
        }
    }

    @Test
    void aGroupListsItsOptionsWithTheirStateAndReportsAnUnknownOne() {
        try (TempleServer server = TempleServer.boot(root)) {
            // An unknown option prints its error, then the group's usage line and every option
            // with its current state, all OFF on a fresh boot.
            assertEquals(List.of("Unknown option: pvpp",
                    "World options (/ft world <option> [on|off]):",
                    "  pvp: OFF - PvP (whole temple)",
                    "  falldamage: OFF - Fall damage (whole temple)",
                    "  itemloss: OFF - Item loss on death",
                    "  godmode: OFF - Player invulnerability (whole temple)",
                    "  closed: OFF - Temple closed"), server.asAdmin("ft world pvpp"));
        }
    }

    @Test
    void anOptionSetsOrFlipsItsSettingSavesItAndRefusesAWordItDoesNotKnow() {
        try (TempleServer server = TempleServer.boot(root)) {
            // "on" is saved as DisablePvP false, the inverse of the option's wording.
            assertEquals(List.of("PvP is on in the temple (in the spawn area only with /ft spawn safe off)."),
                    server.asAdmin("ft world pvp on"));
            assertFalse(server.config().get("DisablePvP").getAsBoolean());
            // settle waits for the temple world to apply the change before its world config is
            // read.
            server.settle(server.temple());
            assertTrue(server.temple().getWorldConfig().isPvpEnabled());
            // The word is matched without regard to case, and setting the current state reports
            // that it is already set.
            assertEquals(List.of("/ft world pvp is already on."), server.asAdmin("ft world pvp ON"));
            assertEquals(List.of("Usage: /ft world pvp [on|off]"), server.asAdmin("ft world pvp maybe"));

            // "npcs" is also a group of its own; here it is the spawn option, flipped from on.
            server.asAdmin("ft spawn npcs");
            // With no on/off word the spawn npcs option flips, from on to off, both in the plugin
            // and in config.json.
            assertFalse(server.plugin.isProtectNPCsAtSpawn());
            assertFalse(server.config().get("ProtectNPCsAtSpawn").getAsBoolean());
        }
    }
}
