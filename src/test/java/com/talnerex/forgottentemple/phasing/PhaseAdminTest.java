/*
 * Tests PhaseAdmin through "/ft phasing status" and "/ft phasing reset": a player's Goblin Lab
 * levels shown and cleared, and the lookups behind them (an offline player found by the name seen
 * while phasing was on, a player never seen, a malformed line answered with the usage).
 */
package com.talnerex.forgottentemple.phasing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhaseAdminTest {

    @TempDir
    Path root;

    /** What the console is told in answer to {@code line}. */
    private static List<String> console(String line) {
        ConsoleSender console = new ConsoleSender();
        CommandManager.get().handleCommand(console, line).join();
        return console.sent();
    }

    @Test
    void statusShowsAPlayersLevelsAndResetClearsThem() {
        try (TempleServer server = TempleServer.boot(root)) {
            server.asAdmin("/ft phasing lab on");
            PlayerRef bob = server.join("Bob");
            Phasing.store().raise(bob.getUuid(), "goblin_lab_recipe_a", 2);
            Phasing.store().raise(bob.getUuid(), "goblin_lab_power", 1);
            String label = "Bob (" + bob.getUuid() + ")";

            assertEquals(List.of(label + ": goblin_lab_power=1, goblin_lab_recipe_a=2"),
                    console("/ft phasing status Bob"));
            assertEquals(List.of("Reset the Goblin Lab progress of " + label + "."), console("/ft phasing reset Bob"));
            assertEquals(0, Phasing.level(bob.getUuid(), "goblin_lab_power"));
            assertEquals(List.of(label + ": no Goblin Lab progress"), console("/ft phasing status Bob"));
        }
    }

    @Test
    void offlinePlayersAreFoundByTheNameSeenWhilePhasingWasOn() {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef carol = server.join("Carol");
            server.universe.disconnectPlayer(carol).join();
            server.asAdmin("/ft phasing lab on");
            PlayerRef bob = server.join("Bob");
            Phasing.store().raise(bob.getUuid(), "goblin_lab_power", 1);
            server.universe.disconnectPlayer(bob).join();

            assertEquals(List.of("Bob (" + bob.getUuid() + "): goblin_lab_power=1"), console("/ft phasing status bob"));
            // Carol was only online while phasing was off, so only her UUID finds her.
            assertEquals(List.of("Unknown player 'Carol' (not online and never seen by Forgotten Temple)."),
                    console("/ft phasing reset Carol"));
            assertEquals(List.of("? (" + carol.getUuid() + ") had no Goblin Lab progress."),
                    console("/ft phasing reset " + carol.getUuid()));
            assertTrue(console("/ft phasing reset Bob Carol").get(0).startsWith("Usage: /ft phasing reset"));
        }
    }
}
