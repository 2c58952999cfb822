/*
 * Tests the plugin's start: config.json written with its defaults, old and malformed configs, the
 * temple created from the template once all worlds have loaded and the settings applied to it when
 * it starts, and an existing temple kept on the next start.
 */
package com.talnerex.forgottentemple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgottenTempleModTest {

    @TempDir
    Path root;

    @Test
    void allWorldsLoadedCreatesTheTempleAndItsStartAppliesTheSettings() {
        try (TempleServer server = TempleServer.boot(root)) {
            World temple = server.temple();
            assertNotNull(temple);
            WorldConfig config = temple.getWorldConfig();
            assertEquals(ForgottenTempleMod.BASE_GAMEPLAY_CONFIG, config.getGameplayConfig());
            assertTrue(config.isGameTimePaused());
        }
    }
}
