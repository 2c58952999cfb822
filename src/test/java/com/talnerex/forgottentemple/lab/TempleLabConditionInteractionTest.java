/*
 * Tests the Goblin Lab level condition as a player uses it: with phasing on it passes or fails on
 * that player's own level, without phasing on the shared lab's augment blocks (the used block's own
 * level first, else the highest in the world, Exact matching only that level), and outside the
 * temple on the universe game flag.
 */
package com.talnerex.forgottentemple.lab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.talnerex.forgottentemple.TempleServer;
import com.talnerex.forgottentemple.phasing.Phasing;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempleLabConditionInteractionTest {

    private static final BlockPosition LOW = new BlockPosition(100, 64, 100);
    private static final BlockPosition HIGH = new BlockPosition(110, 64, 100);
    private static final BlockPosition FLOOR = new BlockPosition(0, 64, 0);

    @TempDir
    Path root;

    /** Puts a shared lab station for {@code key} at {@code level} on that block. */
    private static void station(World world, BlockPosition at, String key, int level) {
        CompletableFuture.runAsync(() -> {
            Holder<ChunkStore> holder = new Holder<>();
            holder.putComponent(AugmentBlock.getComponentType(), new AugmentBlock(key, 0, level));
            BlockModule.addBlockEntity(world, at.x, at.y, at.z, holder);
        }, world).join();
    }

    /** Runs the condition {@code fields} (Key, Level, Exact) for the player on {@code at}. */
    private static InteractionState check(PlayerRef player, String fields, BlockPosition at) {
        return Interaction.fromJson("{\"Type\": \"ForgottenTemple_LabCondition\", " + fields + "}")
                .run(InteractionType.Use, player.getReference(), at).join();
    }

    @Test
    void underPhasingTheConditionFollowsThePlayersOwnLevel() {
        try (TempleServer server = TempleServer.boot(root)) {
            server.asAdmin("/ft phasing lab on");
            station(server.temple(), LOW, "goblin_lab_power", 1);
            PlayerRef ada = server.join("Ada", server.temple(), new Transform(0, 64, 0));
            String power = "\"Key\": \"goblin_lab_power\"";

            assertEquals(InteractionState.Failed, check(ada, power, LOW));
            Phasing.store().raise(ada.getUuid(), "goblin_lab_power", 1);
            assertEquals(InteractionState.Finished, check(ada, power, LOW));
        }
    }

    @Test
    void withoutPhasingTheSharedLabDecidesAndOutsideTheTempleTheGameFlag() {
        try (TempleServer server = TempleServer.boot(root)) {
            station(server.temple(), LOW, "goblin_lab_recipe_a", 1);
            station(server.temple(), HIGH, "goblin_lab_recipe_a", 3);
            PlayerRef ada = server.join("Ada", server.temple(), new Transform(0, 64, 0));
            String two = "\"Key\": \"goblin_lab_recipe_a\", \"Level\": 2";

            assertEquals(InteractionState.Failed, check(ada, two, LOW));
            assertEquals(InteractionState.Finished, check(ada, two, FLOOR));
            assertEquals(InteractionState.Failed, check(ada, two + ", \"Exact\": true", FLOOR));

            PlayerRef bob = server.join("Bob");
            String one = "\"Key\": \"goblin_lab_recipe_a\"";
            assertEquals(InteractionState.Failed, check(bob, one, FLOOR));
            GameFlagsResource.get().raise("goblin_lab_recipe_a", 1);
            assertEquals(InteractionState.Finished, check(bob, one, FLOOR));
        }
    }
}
