/*
 * Tests the block protection as players meet it: break, place and damage events invoked on a
 * player's entity in the temple and in the default world run the registered systems, which cancel
 * them where the protection manager says so (the spawn area, the whole temple, stations, portals in
 * every world) and leave a player with the bypass permission alone.
 */
package com.talnerex.forgottentemple.protection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test boots its own server in a new temporary directory and closes it through
 * try-with-resources.
 */
class TempleBlockProtectionTest {

    /**
     * PORTAL and GENERATOR are the ids the protection treats as a portal and a station in these
     * tests; STONE is an ordinary block.
     */
    private static final BlockType STONE = block("Rock_Stone");
    private static final BlockType PORTAL = block("Forgotten_Temple_Portal_Enter");
    private static final BlockType GENERATOR = block("GoblinLab_Generator");
    /**
     * IN_SPAWN lies in the temple's spawn area and OUTSIDE does not, as the assertions below rely
     * on.
     */
    private static final Vector3i IN_SPAWN = new Vector3i(5000, 170, 5000);
    private static final Vector3i OUTSIDE = new Vector3i(4800, 170, 5000);

    @TempDir
    Path root;

    /**
     * The types are registered in static initializers, so they exist before any server boots and
     * before the protection looks them up.
     */
    private static BlockType block(String id) {
        BlockType type = new BlockType(id, null);
        BlockType.register(type);
        return type;
    }

    private static PlayerRef inTemple(TempleServer server, String name) {
        return server.join(name, server.temple(), new Transform(5095, 169, 4983));
    }

    /** Invokes the event on the player's entity on its world thread; true when a system cancelled it. */
    private static boolean cancelled(PlayerRef player, CancellableEcsEvent event) {
        Ref<EntityStore> ref = player.getReference();
        // The store is touched on its own world's thread by using the world as executor; join
        // waits until the systems have run before isCancelled is read.
        CompletableFuture.runAsync(() -> ref.getStore().invoke(ref, event),
                ref.getStore().getExternalData().getWorld()).join();
        return event.isCancelled();
    }

    @Test
    void placingIsRefusedInTheWholeTempleOrOnlyItsSpawnAreaOnceTheWorldIsOpen() {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef builder = inTemple(server, "Builder");
            // With the default settings the whole temple is protected, so even a placement outside
            // the spawn area is refused.
            assertTrue(cancelled(builder, new PlaceBlockEvent(OUTSIDE)));

            // Opening the world narrows the protection to the spawn area.
            server.plugin.setProtectWorld(false);
            assertTrue(cancelled(builder, new PlaceBlockEvent(IN_SPAWN)));
            assertFalse(cancelled(builder, new PlaceBlockEvent(OUTSIDE)));
            // A player joined without a world is in the default world, where the temple's spawn
            // area does not apply.
            assertFalse(cancelled(server.join("Settler"), new PlaceBlockEvent(IN_SPAWN)));

            PermissionsModule.get().grant(builder.getUuid(), TempleProtectionManager.BYPASS_PERMISSION);
            try {
                assertFalse(cancelled(builder, new PlaceBlockEvent(IN_SPAWN)));
            } finally {
                // Revoking in finally keeps the grant from outliving the assertion if it fails.
                PermissionsModule.get().revoke(builder.getUuid(), TempleProtectionManager.BYPASS_PERMISSION);
            }
        }
    }

    @Test
    void breakingFollowsTheSpawnAreaOnceTheWorldIsOpenAndStationsTheirOwnFlag() {
        try (TempleServer server = TempleServer.boot(root, "{\"ProtectWorld\": false}")) {
            PlayerRef miner = inTemple(server, "Miner");
            assertTrue(cancelled(miner, new BreakBlockEvent(IN_SPAWN, STONE)));
            assertFalse(cancelled(miner, new BreakBlockEvent(OUTSIDE, STONE)));
            // The generator is refused even outside the spawn area because stations are covered by
            // their own flag.
            assertTrue(cancelled(miner, new BreakBlockEvent(OUTSIDE, GENERATOR)));

            server.plugin.setProtectStations(false);
            // With that flag off, the generator can be broken even inside the spawn area, where
            // stone is still refused.
            assertFalse(cancelled(miner, new BreakBlockEvent(IN_SPAWN, GENERATOR)));
        }
    }

    @Test
    void damagingAPortalIsRefusedInEveryWorldUntilPortalBreakingIsAllowed() {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef digger = server.join("Digger");
            // The lit portal is a state of the portal block, registered under its own id.
            BlockType litPortal = PORTAL.addState("Lit", "Forgotten_Temple_Portal_Enter_Lit");
            assertTrue(cancelled(digger, new DamageBlockEvent(OUTSIDE, PORTAL)));
            // A state is judged by its base block.
            assertTrue(cancelled(digger, new DamageBlockEvent(OUTSIDE, litPortal)));
            // Stone in the default world is not covered, even at spawn coordinates.
            assertFalse(cancelled(digger, new DamageBlockEvent(IN_SPAWN, STONE)));

            server.plugin.setAllowBreakPortals(true);
            assertFalse(cancelled(digger, new DamageBlockEvent(OUTSIDE, PORTAL)));
        }
    }
}
