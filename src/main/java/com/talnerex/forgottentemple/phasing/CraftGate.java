/*
 * Gates crafting in worlds where per-player phasing is active, by cancelling a recipe's Pre craft
 * event when the player's own Phasing levels do not meet the bench requirements of the bench they
 * have open. The verdict and its message come from CraftRules. The player's tier is read from the
 * open bench's AugmentBlock. A listener on the Phasing store also cancels a player's queued crafts
 * once all their progress is gone, running that work on the world thread. cells() builds the
 * tinkering bench and pipe blocks whose look follows each recipe-set key. The shared disabled flag
 * switches both paths off after the first LinkageError from the crafting API.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.BlockWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Crafting-gate logic. World unlock lives in {@link CraftWorldUnlock}, pure verdicts in
 * {@link CraftRules}.
 */
public final class CraftGate {

    /** Progression key of the Goblin bench whose tier this gate reads. */
    static final String BENCH_KEY = "goblin_lab_bench";

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Set by the event handler or by the queued world-thread task, and read from listener and
     * world threads, so it is volatile. Nothing here clears it, so once set the gate stays off.
     */
    private static volatile boolean disabled;

    private CraftGate() {}

    /** Registers the phased interaction, the Pre craft gate, the world unlock and the reset listener. */
    static void register(@Nonnull JavaPlugin plugin) {
        // Registers the interaction's codec under its ID so interaction assets can refer to it by
        // that string.
        plugin.getCodecRegistry(Interaction.CODEC)
                .register(
                        CraftPhasedInteraction.ID, CraftPhasedInteraction.class, CraftPhasedInteraction.CODEC);
        plugin.getEntityStoreRegistry().registerSystem(new PreGate());
        CraftWorldUnlock.register(plugin);
        // The listener only receives a UUID. cancelQueueAfterReset itself checks whether that
        // player's progress is now completely empty.
        Phasing.store().addListener(CraftGate::cancelQueueAfterReset);
    }

    /** True while the world unlock is still pending for this world. */
    public static boolean worldUnlockPending(@Nonnull World world) {
        return CraftWorldUnlock.pending(world);
    }

    /** Re-syncs the world unlock for the loaded temple world. */
    public static void onEnabledChanged() {
        // The world is looked up by name. When it is not loaded, nothing is synced.
        World world = Universe.get().getWorld("ForgottenTemple");
        if (world != null) {
            CraftWorldUnlock.syncNow(world);
        }
    }

    /**
     * When a player's phasing progress has been fully cleared and they are in a world with active
     * phasing, cancels their queued crafts on the world thread and tells them why.
     */
    private static void cancelQueueAfterReset(@Nonnull UUID uuid) {
        // A player who still has any phasing level has not been fully reset, so their queue is
        // kept.
        if (disabled || Phasing.store().hasAny(uuid)) return;
        PlayerRef player = Universe.get().getPlayer(uuid);
        // Offline players and stale entity refs are skipped; there is no queue to reach.
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        if (ref == null || !ref.isValid()) return;
        World world = ref.getStore().getExternalData().getWorld();
        if (!Phasing.isActive(world)) return;
        // Component access is deferred to the world thread. The ref is checked again inside
        // because the player may leave before the task runs.
        world.execute(
                () -> {
                    try {
                        if (!ref.isValid()) return;
                        CraftingManager crafting =
                                ref.getStore().getComponent(ref, CraftingManager.getComponentType());
                        // An empty or missing queue means there is nothing to cancel and no
                        // message to send.
                        if (crafting == null || crafting.getRemainingQueueSize() <= 0) return;
                        // The message and log are sent only when cancelAllCrafting reports true.
                        if (crafting.cancelAllCrafting(ref, ref.getStore())) {
                            player.sendMessage(
                                    Message.raw(
                                            "Your queued crafts were cancelled: your lab progress was reset."));
                            LOGGER.at(Level.INFO).log(
                                    "Phasing: cancelled queued crafts of %s after a reset", player.getUsername());
                        }
                    } catch (LinkageError failure) {
                        // A LinkageError here means the crafting API differs from the one this
                        // code was built against, so the whole gate is turned off, including the
                        // Pre check.
                        disabled = true;
                        LOGGER.at(Level.WARNING)
                                .withCause(failure)
                                .log("Phasing crafting gate disabled: this server's crafting API is not supported");
                    }
                });
    }

    /**
     * The tinkering cells: for each recipe set, benches at x 4966, y 162-163 over its z range, plus
     * one glowing pipe at y 164 on the first z.
     */
    @Nonnull
    static List<PhaseCell> cells() {
        // Set A spans z 5042 to 5043, giving 2 z × 2 y = 4 benches plus 1 pipe, which is 5 cells.
        // B and C give 3 each, so 11 cells in all.
        List<PhaseCell> out = new ArrayList<>();
        set(out, "A", 5042, 5043);
        set(out, "B", 5038, 5038);
        set(out, "C", 5040, 5040);
        return out;
    }

    private static void set(List<PhaseCell> out, String letter, int z, int zEnd) {
        // For letter "A", the key is "goblin_lab_recipe_a" and the block is
        // "GoblinLab_Tinkering_Bench_Recipeset_A". The lower-cased key matches the tags that
        // CraftRules.setName turns back into a letter.
        String key = "goblin_lab_recipe_" + letter.toLowerCase(Locale.ROOT);
        String block = "GoblinLab_Tinkering_Bench_Recipeset_" + letter;
        // Both bounds are inclusive, so z == zEnd gives a single column. The pipe added after the
        // loops sits only above the first z.
        for (int cz = z; cz <= zEnd; cz++) {
            for (int y = 162; y <= 163; y++) {
                out.add(
                        new PhaseCell(
                                4966,
                                y,
                                cz,
                                key,
                                1,
                                PhaseCell.Look.of(block, null), // locked: default state ...
                                PhaseCell.Look.of(block, "On"))); // ... unlocked: same block, On
            }
        }
        // Pipe: Off while locked, default state once unlocked.
        out.add(
                new PhaseCell(
                        4966,
                        164,
                        z,
                        key,
                        1,
                        PhaseCell.Look.of("Metal_Goblin_Iron_Pipe_Glowy", "Off"),
                        PhaseCell.Look.of("Metal_Goblin_Iron_Pipe_Glowy", null)));
    }

    // ── The gate: refuse locked crafts at Pre ─────────────────────
    static final class PreGate extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        PreGate() {
            super(CraftRecipeEvent.Pre.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            // Only entities carrying a PlayerRef reach handle, so the event system sees player
            // crafts only.
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(
                final int index,
                @Nonnull final ArchetypeChunk<EntityStore> chunk,
                @Nonnull final Store<EntityStore> store,
                @Nonnull final CommandBuffer<EntityStore> commandBuffer,
                @Nonnull final CraftRecipeEvent.Pre event) {
            // Events that are already cancelled are ignored, so the player is not sent a second
            // refusal.
            if (disabled || event.isCancelled()) return;
            try {
                World world = store.getExternalData().getWorld();
                if (!Phasing.isActive(world)) return;
                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                Player playerComponent = chunk.getComponent(index, Player.getComponentType());
                // Both components are needed: PlayerRef supplies the UUID and messaging, and
                // Player supplies the open windows.
                if (player == null || playerComponent == null) return;
                String refusal = refusal(world, player.getUuid(), playerComponent, event);
                if (refusal != null) {
                    // Cancelling at Pre stops the craft before it happens; the refusal text goes
                    // straight to the player.
                    event.setCancelled(true);
                    player.sendMessage(Message.raw(refusal));
                    LOGGER.at(Level.INFO).log(
                            "Phasing: refused craft %s for %s: %s",
                            event.getCraftedRecipe().getId(), player.getUsername(), refusal);
                }
            } catch (LinkageError failure) {
                disabled = true;
                LOGGER.at(Level.WARNING)
                        .withCause(failure)
                        .log("Phasing crafting gate disabled: this server's crafting API is not supported");
            }
        }
    }

    /**
     * The refusal text for this craft, or {@code null} to allow it. Only the recipe's bench
     * requirements matching the open bench's type and id are checked; any one allowing the craft
     * allows it, otherwise the first refusal is returned.
     */
    @Nullable
    private static String refusal(
            @Nonnull World world, @Nonnull UUID uuid, @Nonnull Player player, @Nonnull CraftRecipeEvent.Pre event) {
        // The decision depends only on the recipe's bench requirements, not on the recipe's
        // ingredients or output.
        BenchRequirement[] requirements = event.getCraftedRecipe().getBenchRequirement();
        if (requirements == null || requirements.length == 0) return null; // no bench required
        BlockWindow window = openBench(player);
        // Without an open bench window there is no bench to match against, so the craft is
        // allowed.
        if (window == null) return null; // no open bench window
        Bench bench = window.getBlockType().getBench();
        // The tier is computed once and reused for every requirement, because it depends only on
        // the open bench.
        int playerTier = playerTier(world, window, uuid);
        String first = null;
        for (BenchRequirement requirement : requirements) {
            // Requirements for other bench types or ids are skipped. If none match, first stays
            // null and the craft is allowed.
            if (requirement == null
                    || requirement.type != bench.getType()
                    || !bench.getId().equals(requirement.id)) {
                continue;
            }
            CraftRules.Verdict verdict =
                    CraftRules.check(
                            requirement.requiredAugmentTags,
                            requirement.requiredTierLevel,
                            playerTier,
                            key -> Phasing.level(uuid, key));
            // Any one allowing requirement allows the craft at once, even if an earlier one
            // refused.
            if (verdict == CraftRules.Verdict.ALLOW) return null;
            // Only the first refusal's text is kept. missingSet is called again here to name the
            // set in the message.
            if (first == null) {
                first =
                        CraftRules.message(
                                verdict,
                                CraftRules.missingSet(requirement.requiredAugmentTags, key -> Phasing.level(uuid, key)),
                                requirement.requiredTierLevel);
            }
        }
        return first; // null when no requirement matches the open bench
    }

    @Nullable
    private static BlockWindow openBench(@Nonnull Player player) {
        // The first BlockWindow whose block type has a bench wins, so with several open the order
        // from getWindows decides.
        for (Window window : player.getWindowManager().getWindows()) {
            if (window instanceof BlockWindow blockWindow
                    && blockWindow.getBlockType() != null
                    && blockWindow.getBlockType().getBench() != null) {
                return blockWindow;
            }
        }
        return null;
    }

    /**
     * The player's tier on the open bench when it is a Goblin bench; otherwise
     * {@link Integer#MAX_VALUE}, so no tier refusal applies.
     */
    private static int playerTier(@Nonnull World world, @Nonnull BlockWindow window, @Nonnull UUID uuid) {
        // The block entity at the window's coordinates carries the AugmentBlock whose progression
        // key marks a Goblin bench.
        Ref<ChunkStore> ref = BlockModule.getBlockEntity(world, window.getX(), window.getY(), window.getZ());
        AugmentBlock block =
                ref == null || !ref.isValid()
                        ? null
                        : ref.getStore().getComponent(ref, AugmentBlock.getComponentType());
        // MAX_VALUE makes requiredTier > playerTier false in CraftRules.check, so non-Goblin
        // benches never refuse on tier.
        if (block == null || !BENCH_KEY.equals(block.getProgressionKey())) return Integer.MAX_VALUE;
        // For level 5, offset 2 and max 2, the tier is max(1, 5 - 2 - 2 + 1) = 2.
        return CraftRules.playerTier(
                Phasing.level(uuid, BENCH_KEY), block.getProgressionLevelOffset(), block.getMaxLevel());
    }
}
