/*
 * Tests CraftGate at a Goblin bench the player has open: a craft refused until the player has
 * restored the recipe set it needs, and the order of the refusals (power before the set, then the
 * tier the player reached on the bench's own augment block). With phasing on, a recipe set block is
 * not raised over a world unlock record file that cannot be read, and the file stays as it was.
 */
package com.talnerex.forgottentemple.phasing;

import static com.talnerex.forgottentemple.phasing.LabFixture.enter;
import static com.talnerex.forgottentemple.phasing.LabFixture.onTemple;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.BlockWindow;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.TempleServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftGateTest {

    private static final String BENCH = "Goblin_Tinkering";
    /** The tinkering bench of recipe set A. */
    private static final int[] AT = {4966, 162, 5042};

    @TempDir
    Path root;

    /** A player in the temple with the Goblin bench open and a crafting queue. */
    private static PlayerRef atBench(TempleServer server, String name) {
        PlayerRef player = enter(server, name, 4975.5, 163, 5030);
        BlockType bench = new BlockType("GoblinLab_Tinkering_Bench_Recipeset_A", new Bench(BENCH, BenchType.Crafting));
        onTemple(server, () -> {
            Store<EntityStore> store = player.getReference().getStore();
            store.putComponent(player.getReference(), CraftingManager.getComponentType(), new CraftingManager());
            store.getComponent(player.getReference(), Player.getComponentType()).getWindowManager()
                    .openWindow(new BlockWindow(AT[0], AT[1], AT[2], bench));
            return null;
        });
        return player;
    }

    private static CraftingRecipe recipe(int tier, String... tags) {
        return new CraftingRecipe("Goblin_Gadget", new BenchRequirement(BenchType.Crafting, BENCH, tags, tier));
    }

    /** Queues the craft as the bench does; true when it was not refused. */
    private static boolean craft(TempleServer server, PlayerRef player, CraftingRecipe recipe) {
        return onTemple(server, () -> {
            Ref<EntityStore> ref = player.getReference();
            return ref.getStore().getComponent(ref, CraftingManager.getComponentType()).queueCraft(ref, ref.getStore(), recipe);
        });
    }

    private static String told(PlayerRef player) {
        List<String> messages = player.sentMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    void aCraftIsRefusedUntilTheRecipeSetIsRestored() {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            PlayerRef vic = atBench(server, "Vic");
            CraftingRecipe gadget = recipe(0, "goblin_lab_recipe_a");

            assertFalse(craft(server, vic, gadget));
            assertEquals("You have not repaired recipe set A yet. Repair it to craft this.", told(vic));
            Phasing.store().raise(vic.getUuid(), "goblin_lab_recipe_a", 1);
            assertTrue(craft(server, vic, gadget));
        }
    }

    @Test
    void powerIsAskedBeforeTheSetAndTheTierComesFromTheBenchsAugmentBlock() {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            PlayerRef vic = atBench(server, "Vic");
            // A bench of two levels: the player's level 3 makes tier 2.
            AugmentBlockUpgradeLevel level = new AugmentBlockUpgradeLevel(null, null, new String[0], null);
            Holder<ChunkStore> holder = new Holder<>();
            holder.putComponent(AugmentBlock.getComponentType(), new AugmentBlock(CraftGate.BENCH_KEY, 0, 0, level, level));
            onTemple(server, () -> BlockModule.addBlockEntity(server.temple(), AT[0], AT[1], AT[2], holder));
            CraftingRecipe gadget = recipe(2, "goblin_lab_recipe_a", LabStations.POWER);

            assertFalse(craft(server, vic, gadget));
            assertEquals("Power your own generator first to craft this.", told(vic));
            Phasing.store().raise(vic.getUuid(), LabStations.POWER, 1);
            Phasing.store().raise(vic.getUuid(), "goblin_lab_recipe_a", 1);
            Phasing.store().raise(vic.getUuid(), CraftGate.BENCH_KEY, 2);
            assertFalse(craft(server, vic, gadget));
            assertEquals("Your Goblin bench is below tier 2 for this recipe.", told(vic));
            Phasing.store().raise(vic.getUuid(), CraftGate.BENCH_KEY, 3);
            assertTrue(craft(server, vic, gadget));
        }
    }

    @Test
    void aRecipeSetBlockIsNotRaisedOverARecordFileThatCannotBeRead() throws IOException {
        try (TempleServer server = LabFixture.bootPhased(root)) {
            // A level raised earlier, then a line whose byte is not UTF-8.
            byte[] recorded = "4966 162 5042 goblin_lab_recipe_a 0\n\u00e9\n".getBytes(StandardCharsets.ISO_8859_1);
            Path file = server.temple().getSavePath().resolve(CraftWorldUnlock.RECORD_FILE);
            Files.write(file, recorded);
            AugmentBlock block = new AugmentBlock("goblin_lab_recipe_b", 0, 0,
                    new AugmentBlockUpgradeLevel(null, null, new String[0], null));
            Holder<ChunkStore> holder = new Holder<>();
            holder.putComponent(AugmentBlock.getComponentType(), block);
            onTemple(server, () -> BlockModule.addBlockEntity(server.temple(), AT[0] + 2, AT[1], AT[2], holder));
            server.settle(server.temple());

            assertArrayEquals(recorded, Files.readAllBytes(file));
            assertEquals(0, block.getCurrentLevel());
        }
    }
}
