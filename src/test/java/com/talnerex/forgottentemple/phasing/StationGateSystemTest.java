/*
 * Tests StationGateSystem as the temple ticks it: a player without power pushed out of the fence
 * room to the spot before it, a player with the teleporter on the lab pad carried to the entrance,
 * and who is left alone (a powered, a Creative and an admin player in the room, a player on the pad
 * without the teleporter).
 */
package com.talnerex.forgottentemple.phasing;

import static com.talnerex.forgottentemple.TempleServer.uuid;
import static com.talnerex.forgottentemple.phasing.LabFixture.onTemple;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationGateSystemTest {

    /** Inside the fence room, away from the pads. */
    private static final Vector3d ROOM = new Vector3d(4975.5, 163, 5045);
    /** Outside the room, away from the pads. */
    private static final Vector3d HALL = new Vector3d(4975.5, 163, 5030);
    /** Standing on the lab pad, which lies in the room too. */
    private static final Vector3d ON_PAD = new Vector3d(PadLink.LAB.cx, 161.5, PadLink.LAB.cz);

    @TempDir
    Path root;

    private static PlayerRef enter(TempleServer server, String name, Vector3d at) {
        return LabFixture.enter(server, name, at.x, at.y, at.z);
    }

    private static Vector3d position(TempleServer server, PlayerRef player) {
        return onTemple(server, () -> player.getTransform().getPosition());
    }

    /** Waits until the player has been moved away from {@code from}; returns where to. */
    private static Vector3d movedFrom(TempleServer server, PlayerRef player, Vector3d from) throws InterruptedException {
        for (int i = 0; i < 500 && position(server, player).equals(from); i++) {
            Thread.sleep(10);
        }
        return position(server, player);
    }

    @Test
    void theFencePushesAnUnpoweredPlayerOutAndThePadCarriesOneWithTheTeleporter() throws InterruptedException {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            Phasing.store().raise(uuid("Tia"), LabStations.POWER, 1);
            Phasing.store().raise(uuid("Tia"), LabStations.TELEPORTER, 1);
            PlayerRef sam = enter(server, "Sam", ROOM);
            PlayerRef tia = enter(server, "Tia", ON_PAD);

            assertEquals(new Vector3d(FenceGate.BACK_X, FenceGate.BACK_Y, FenceGate.BACK_Z),
                    movedFrom(server, sam, ROOM));
            assertEquals(new Vector3d(PadLink.LAB.toX, PadLink.LAB.toY, PadLink.LAB.toZ),
                    movedFrom(server, tia, ON_PAD));
        }
    }

    @Test
    void powerCreativeAndAdminsKeepAPlayerInTheRoomAndThePadNeedsTheTeleporter() throws InterruptedException {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            Phasing.store().raise(uuid("Pia"), LabStations.POWER, 1);
            Phasing.store().raise(uuid("Pat"), LabStations.POWER, 1);
            PermissionsModule.get().grant(uuid("Odo"), "forgottentemple.admin");
            PlayerRef pia = enter(server, "Pia", ROOM);
            PlayerRef pat = enter(server, "Pat", ON_PAD);
            PlayerRef odo = enter(server, "Odo", ROOM);
            PlayerRef cy = enter(server, "Cy", HALL);
            onTemple(server, () -> {
                cy.getReference().getStore().getComponent(cy.getReference(), Player.getComponentType())
                        .setGameMode(GameMode.Creative);
                cy.getReference().getStore().putComponent(cy.getReference(), TransformComponent.getComponentType(),
                        new TransformComponent(new Transform(ROOM.x, ROOM.y, ROOM.z)));
                return null;
            });

            // Sam is ticked together with everyone else; once he is out, the others had their turn.
            assertNotEquals(ROOM, movedFrom(server, enter(server, "Sam", ROOM), ROOM));
            assertEquals(ROOM, position(server, pia));
            assertEquals(ON_PAD, position(server, pat));
            assertEquals(ROOM, position(server, odo));
            assertEquals(ROOM, position(server, cy));
        }
    }
}
