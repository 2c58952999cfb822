/*
 * Tests how players reach and leave the temple: the portal interactions sending a player into the
 * temple with a return point and back to it (a closed temple refusing, the point kept over a
 * reconnect and over a server restart), the rejoin guard moving only a player stranded outside the
 * spawn area, and the discovery title shown on ready in the temple only.
 */
package com.talnerex.forgottentemple.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.ShowEventTitle;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test boots a full server on its own temporary root; the second test boots twice on the same
 * root to cover a restart.
 */
class TempleArrivalTest {

    @TempDir
    Path root;

    private static InteractionState use(PlayerRef player, String type) {
        return Interaction.fromJson("{\"Type\": \"" + type + "\"}")
                .run(InteractionType.Use, player.getReference(), new BlockPosition(10, 64, -4)).join();
    }

    /**
     * Reads the player's position on the thread of the world the player is in now, with that World
     * as the executor, so it is read there rather than on the test thread.
     */
    private static Vector3d position(PlayerRef player) {
        World world = Universe.get().getWorld(player.getWorldUuid());
        return CompletableFuture.supplyAsync(() -> player.getTransform().getPosition(), world).join();
    }

    @Test
    void portalsTakeAPlayerIntoTheTempleAndBackToTheReturnPoint() throws InterruptedException {
        try (TempleServer server = TempleServer.boot(root)) {
            World home = server.universe.getDefaultWorld();
            PlayerRef ada = server.join("Ada");
            // Places Ada at (10.2, 64, -3.7) on the home world's thread, next to the portal block
            // the interaction uses.
            CompletableFuture.runAsync(() -> ada.getReference().getStore().putComponent(ada.getReference(),
                    TransformComponent.getComponentType(), new TransformComponent(new Transform(10.2, 64, -3.7))),
                    home).join();

            // A closed temple fails the portal; reopening it lets the same interaction finish.
            server.plugin.setWorldClosed(true);
            assertEquals(InteractionState.Failed, use(ada, "TeleportToTemple"));
            server.plugin.setWorldClosed(false);
            assertEquals(InteractionState.Finished, use(ada, "TeleportToTemple"));
            // awaitIn waits until Ada is in the temple before her return point is read.
            TempleServer.awaitIn(ada, server.temple());
            TempleReturnPoints.ReturnPoint point = TempleReturnPoints.getReturnPoint(ada.getUuid());
            assertEquals(home.getWorldConfig().getUuid(), point.worldUuid());
            // The portal coordinates are the used block, (10, 64, -4).
            assertEquals(List.of(10, 64, -4), List.of(point.portalX(), point.portalY(), point.portalZ()));

            // Leaving clears the point in memory and the cooldown; the saved component still has it.
            server.universe.disconnectPlayer(ada).join();
            assertFalse(TempleReturnPoints.hasReturnPoint(ada.getUuid()));
            // Reconnecting with the same UUID and settling the temple lets the saved component
            // fill the in-memory return point again.
            PlayerRef back = server.universe.connectPlayer(ada.getUuid(), "Ada").join();
            server.settle(server.temple());

            assertEquals(InteractionState.Finished, use(back, "ReturnFromTemple"));
            TempleServer.awaitIn(back, home);
            // Ada returns to the centre of the block she stood in: floor(10.2) + 0.5 = 10.5 and
            // floor(-3.7) + 0.5 = -3.5.
            assertEquals(new Vector3d(10.5, 64, -3.5), position(back));
            // Using the return clears the point, so a second return would find none.
            assertFalse(TempleReturnPoints.hasReturnPoint(ada.getUuid()));
        }
    }

    @Test
    void theSavedReturnPointBringsAPlayerHomeAfterARestart() throws InterruptedException {
        try (TempleServer server = TempleServer.boot(root)) {
            // Eve starts in a second world, so the restored point must name that world rather than
            // the default one.
            World second = server.universe.addWorld("Second").join();
            PlayerRef eve = server.join("Eve", second, new Transform(10.2, 64, -3.7));
            assertEquals(InteractionState.Finished, use(eve, "TeleportToTemple"));
            TempleServer.awaitIn(eve, server.temple());
            // settle before the server closes lets the temple finish handling her arrival before
            // shutdown.
            server.settle(server.temple());
        }
        // Booting again on the same root loads the universe saved by the first run.
        try (TempleServer server = TempleServer.boot(root)) {
            World second = server.universe.getWorld("Second");
            // Eve reconnects by the id TempleServer.uuid gives her name and comes back in the
            // temple.
            PlayerRef eve = server.universe.connectPlayer(TempleServer.uuid("Eve"), "Eve").join();
            server.settle(server.temple());
            assertEquals(server.temple().getWorldConfig().getUuid(), eve.getWorldUuid());
            // After the restart the in-memory return point points at Second again.
            assertEquals(second.getWorldConfig().getUuid(),
                    TempleReturnPoints.getReturnPoint(eve.getUuid()).worldUuid());

            assertEquals(InteractionState.Finished, use(eve, "ReturnFromTemple"));
            TempleServer.awaitIn(eve, second);
            assertEquals(new Vector3d(10.5, 64, -3.5), position(eve));
        }
    }

    /**
     * Connects a named player placed in the temple at (xz, 160, xz) with lastWorld as the player's
     * recorded world, then returns where the player ends up.
     */
    private static Vector3d connectInTemple(TempleServer server, String name, double xz, String lastWorld) {
        PlayerRef player = server.universe.connectPlayer(TempleServer.uuid(name), name, server.temple(),
                new Transform(xz, 160, xz), lastWorld).join();
        return position(player);
    }

    @Test
    void aPlayerWhoseWorldIsGoneIsMovedInOnlyWhenStrandedOutsideTheSpawnArea() {
        try (TempleServer server = TempleServer.boot(root)) {
            assertEquals(TempleRejoinGuard.fragmentPortal().getPosition(),
                    connectInTemple(server, "Stray", 6000, "RemovedWorld"));
            assertEquals(new Vector3d(5000, 160, 5000), connectInTemple(server, "Inside", 5000, "RemovedWorld"));
            assertEquals(new Vector3d(6000, 160, 6000), connectInTemple(server, "Known", 6000, "default"));
        }
    }

    /**
     * Collects the primary text of every ShowEventTitle packet sent to the player, in send order.
     */
    private static List<String> titles(PlayerRef player) {
        return player.getPacketHandler().getSentPackets().stream()
                .filter(ShowEventTitle.class::isInstance)
                .map(packet -> ((ShowEventTitle) packet).primary().toPlainText())
                .toList();
    }

    @Test
    void theDiscoveryTitleShowsOnReadyInTheTempleOnly() {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef outside = server.join("Bo");
            PlayerRef inside = server.join("Cy", server.temple(), new Transform(5000, 160, 5000));

            // Only the player who joined in the temple got the discovery title.
            assertEquals(List.of(), titles(outside));
            assertEquals(List.of(TempleDiscoveryTitle.TITLE_KEY), titles(inside));
        }
    }
}
