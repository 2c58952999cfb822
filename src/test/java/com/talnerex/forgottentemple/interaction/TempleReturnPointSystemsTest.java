/*
 * Tests the two systems that keep portal state in step with a player's entity: removing the entity
 * a portal attempt started from cancels that attempt and no other, and a player carrying the saved
 * return point who arrives in the temple (not elsewhere) gets the in-memory return point back.
 */
package com.talnerex.forgottentemple.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test boots a server on its own temporary root and reads the shared TempleReturnPoints state
 * after moving players between worlds.
 */
class TempleReturnPointSystemsTest {

    /**
     * An arrival point in the temple, used both to join there and to teleport back in.
     */
    private static final Transform TEMPLE_SPAWN = new Transform(5095, 169, 4983);

    @TempDir
    Path root;

    @Test
    void removingTheSourceEntityCancelsThatPlayersPortalAttemptOnly() throws InterruptedException {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef moved = server.join("Moved");
            PlayerRef waiting = server.join("Waiting");
            // A non-null result means an attempt began; each player now has one pending.
            assertNotNull(TempleReturnPoints.beginAttempt(moved.getUuid(), moved.getReference()));
            assertNotNull(TempleReturnPoints.beginAttempt(waiting.getUuid(), waiting.getReference()));

            // Something else moves the player away before the portal resolved.
            server.teleport(moved, server.temple(), TEMPLE_SPAWN);

            // Moving the player removed the entity the attempt began from, so it was cancelled and
            // a new one can begin. Waiting's attempt is still pending, so beginning again returns
            // null.
            assertNotNull(TempleReturnPoints.beginAttempt(moved.getUuid(), moved.getReference()));
            assertNull(TempleReturnPoints.beginAttempt(waiting.getUuid(), waiting.getReference()));
        }
    }

    @Test
    void arrivingInTheTempleWithTheSavedComponentRestoresTheReturnPoint() throws InterruptedException {
        try (TempleServer server = TempleServer.boot(root)) {
            World home = server.universe.getDefaultWorld();
            UUID homeUuid = home.getWorldConfig().getUuid();
            PlayerRef player = server.join("Wanderer", server.temple(), TEMPLE_SPAWN);
            Ref<EntityStore> ref = player.getReference();
            // Puts the saved component on the temple thread, with the home world, the return
            // transform (10.5, 64, -1.5) and the portal block (10, 64, -4).
            CompletableFuture.runAsync(() -> ref.getStore().putComponent(ref, TempleReturnPoint.getComponentType(),
                    new TempleReturnPoint(homeUuid, new Transform(10.5, 64, -1.5), 10, 64, -4)), server.temple()).join();

            // Arriving in the home world does not restore the point.
            server.teleport(player, home, new Transform(0, 64, 0));
            assertFalse(TempleReturnPoints.hasReturnPoint(player.getUuid()));

            // Arriving in the temple copies the component's world, transform and portal block into
            // the in-memory point.
            server.teleport(player, server.temple(), TEMPLE_SPAWN);
            TempleReturnPoints.ReturnPoint point = TempleReturnPoints.getReturnPoint(player.getUuid());
            assertEquals(homeUuid, point.worldUuid());
            assertEquals(List.of(10.5, -1.5, 10, 64, -4), List.of(point.transform().getPosition().x,
                    point.transform().getPosition().z, point.portalX(), point.portalY(), point.portalZ()));
        }
    }
}
