/*
 * Tests PhasedUpgradeInteraction on a lab station: the first use names the cost, the second pays
 * and raises only that player's stored level, and the shared station and progression stay as
 * they were; then the refusals before paying (no power, too few items) and the level rebased by
 * the station's offset until it is fully upgraded for the player.
 */
package com.talnerex.forgottentemple.phasing;

import static com.talnerex.forgottentemple.phasing.LabFixture.enter;
import static com.talnerex.forgottentemple.phasing.LabFixture.onTemple;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgression;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhasedUpgradeInteractionTest {

    /**
     * The pad's x, y, z cell is both where the station block entity is placed and the position
     * each use targets, so the interaction finds the station only at exactly this cell.
     */
    private static final int[] PAD = LabStations.TELEPORTER_LAB_POS;
    private static final String KEY = LabStations.TELEPORTER;
    /**
     * The item id is the upgrade cost and the hotbar stack, and it appears verbatim in the
     * expected messages.
     */
    private static final String BAR = "Ingredient_Bar_Iron";

    @TempDir
    Path root;

    /** Puts the teleporter station (one level costing 2 bars, needing power) at the lab pad. */
    private static AugmentBlock station(TempleServer server, int offset) {
        // The offset is the level the player's stored level is rebased on (offset 2 plus one paid
        // upgrade gives 3 in the second test); the single level lists POWER as a requirement and 2
        // bars as its cost.
        AugmentBlock station = new AugmentBlock(KEY, offset, 0, new AugmentBlockUpgradeLevel("Active", null,
                new String[] {LabStations.POWER}, new MaterialQuantity[] {new MaterialQuantity(BAR, 2)}));
        Holder<ChunkStore> holder = new Holder<>();
        holder.putComponent(AugmentBlock.getComponentType(), station);
        // The block entity is added on the temple's thread through onTemple; the returned station
        // lets the first test check that its shared current level never moves.
        onTemple(server, () -> BlockModule.addBlockEntity(server.temple(), PAD[0], PAD[1], PAD[2], holder));
        return station;
    }

    /** Gives the player an inventory holding {@code bars} bars and returns its hotbar. */
    private static ItemStack[] bars(TempleServer server, PlayerRef player, int bars) {
        InventoryComponent inventory = new InventoryComponent(9, 36);
        // Only hotbar slot 0 holds bars; the first test reads that slot after paying and expects 3
        // - 2 = 1.
        inventory.getHotbar()[0] = new ItemStack(BAR, bars);
        // The second test calls this again to put an inventory with 2 bars on the player after the
        // refused use.
        onTemple(server, () -> {
            player.getReference().getStore().putComponent(player.getReference(),
                    InventoryComponent.getComponentType(), inventory);
            return null;
        });
        return inventory.getHotbar();
    }

    /** The player uses the station; returns the last message they were told. */
    private static String use(PlayerRef player) {
        // The interaction is built from JSON with only its Type set, run as a Use on the player's
        // entity at the pad, and join blocks until it completes.
        InteractionState state = Interaction.fromJson("{\"Type\": \"" + PhasedUpgradeInteraction.ID + "\"}")
                .run(InteractionType.Use, player.getReference(), new BlockPosition(PAD[0], PAD[1], PAD[2])).join();
        // Refusals must also end Finished, so every outcome is checked through the last message
        // instead of the state.
        assertEquals(InteractionState.Finished, state);
        List<String> told = player.sentMessages();
        return told.get(told.size() - 1);
    }

    @Test
    void theSecondUseRaisesOnlyThatPlayersLevel() {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            PlayerRef uma = enter(server, "Uma", 4975.5, 163, 5030);
            PlayerRef ugo = enter(server, "Ugo", 4975.5, 163, 5030);
            AugmentBlock shared = station(server, 0);
            ItemStack[] hotbar = bars(server, uma, 3);
            // Only Uma gets power, so her power check passes while Ugo's stored levels stay empty.
            Phasing.store().raise(uma.getUuid(), LabStations.POWER, 1);
            // The global progression level is read before any use, so it can be compared after
            // paying.
            int progression = AugmentProgression.getLevel(KEY);

            assertEquals("Upgrading costs 2 " + BAR + ". Use the station again to pay and upgrade.", use(uma));
            // The first use only quotes the cost: nothing is paid and the level stays 0.
            assertEquals(0, Phasing.level(uma.getUuid(), KEY));
            use(uma);

            assertEquals(1, Phasing.level(uma.getUuid(), KEY));
            assertEquals(1, hotbar[0].getQuantity());
            // Ugo, the shared station and the global progression all keep their earlier values.
            assertEquals(0, Phasing.level(ugo.getUuid(), KEY));
            assertEquals(0, shared.getCurrentLevel());
            assertEquals(progression, AugmentProgression.getLevel(KEY));
        }
    }

    @Test
    void powerAndTheCostComeFirstAndTheLevelIsRebasedByTheOffset() {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            PlayerRef uma = enter(server, "Uma", 4975.5, 163, 5030);
            station(server, 2);
            // One bar is enough to reach the cost check but not to pass it.
            bars(server, uma, 1);

            // Power is checked before the cost, so the power message comes first even with a bar
            // in hand.
            assertEquals("Power your generator first.", use(uma));
            Phasing.store().raise(uma.getUuid(), LabStations.POWER, 1);
            assertEquals("You need 2 " + BAR + ".", use(uma));

            bars(server, uma, 2);
            // The first use quotes the cost again, and the second pays 2 bars and lifts the level
            // from the offset 2 to 3.
            use(uma);
            use(uma);
            assertEquals(3, Phasing.level(uma.getUuid(), KEY));
            // The station defines one level, so any further use is refused.
            assertEquals("This station is fully upgraded for you.", use(uma));
        }
    }
}
