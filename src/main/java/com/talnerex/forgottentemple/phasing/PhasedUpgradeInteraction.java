/*
 * Handles a player using an augment block in a phased temple world by upgrading it on that
 * player's own stored progress instead of on the shared block. firstRun finds the targeted block's
 * AugmentBlock and sends the gateway key to gate. It sends phased keys through decide, charges the
 * cost through a shared two-click UseConfirm, writes the new level to the Phasing store, refreshes
 * the player's view and notifies listeners. Any other block leaves the state Failed so the
 * following chain handles it. simulateFirstRun repeats only the block check, and decide and
 * decideGate hold no state.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksUtils;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgression;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Upgrades a Goblin Lab station on the player-data layer, for the acting
 * player only. Only the phased stations and the Ancient Gateway do anything;
 * every other block fails immediately, so the vanilla chain runs untouched.
 */
public class PhasedUpgradeInteraction extends SimpleInstantInteraction {

    /**
     * The identifier under which Phasing.register puts this class's CODEC in the interaction codec
     * registry.
     */
    public static final String ID = "ForgottenTemple_PhasedUpgrade";

    /** Callback for a player raising a phased station. */
    public interface Listener {
        /**
         * key is the progression key and level the new absolute stored level, the same value just
         * written through PhaseStore.raise.
         */
        void upgraded(@Nonnull Ref<EntityStore> actor,
                @Nonnull PlayerRef player, @Nonnull World world,
                @Nonnull String key, int level);
    }

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Copy-on-write, so a listener added from another thread, or from inside a callback, doesn't
     * disturb a loop already running in firstRun.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Register a callback fired after any player raises a phased station.
     * Listeners run in registration order. A failing listener is logged and
     * the rest still run; the upgrade itself is never rolled back.
     */
    public static void addListener(@Nonnull Listener listener) {
        LISTENERS.add(listener);
    }

    /** Two-click confirmation so a cost can't be paid by accident. */
    private static final UseConfirm CONFIRM = new UseConfirm();

    /** Drop a player's pending confirmation. */
    static void forget(@Nonnull UUID player) {
        // After a forget, that player's next click on a costly station asks again instead of
        // paying.
        CONFIRM.forget(player);
    }

    /**
     * Adds no fields of its own; it only inherits the SimpleInstantInteraction codec and attaches
     * the documentation text.
     */
    public static final BuilderCodec<PhasedUpgradeInteraction> CODEC = BuilderCodec
            .builder(PhasedUpgradeInteraction.class, PhasedUpgradeInteraction::new, SimpleInstantInteraction.CODEC)
            .documentation(
                    "Upgrades a Goblin Lab station for the acting player only while Forgotten Temple phasing is on in the temple world. Fails otherwise, so Failed runs the vanilla chain.")
            .build();

    /** What using a station means for the (possibly offset) player level. */
    enum Outcome {
        /**
         * UPGRADE charges and raises, MAXED and NEEDS_POWER only send a message, and NOT_A_STATION
         * fails the interaction.
         */
        UPGRADE, MAXED, NEEDS_POWER, NOT_A_STATION
    }

    /**
     * Pure upgrade decision. {@code playerLevel} is the absolute stored level;
     * the block's {@code offset} is subtracted before comparing against
     * {@code maxLevel}. An upgrade that requires the Goblin Lab Power tag needs
     * a power level above zero.
     */
    static Outcome decide(@Nullable String key, int playerLevel, int offset,
            int maxLevel, @Nonnull String[] required, int powerLevel) {
        // A block with no positive max level counts as not a station even when its key is phased.
        if (key == null || !Phasing.isPhasedKey(key) || maxLevel <= 0)
            return Outcome.NOT_A_STATION;
        // Stored levels below the offset clamp to zero. Example: stored 5, offset 3, max 4 gives
        // reached 2, so not maxed; stored 1 with offset 3 gives reached 0.
        int reached = Math.max(0, playerLevel - offset);
        if (reached >= maxLevel)
            return Outcome.MAXED;// already fully upgraded for this player
        // Only the power tag is checked here, so any other required tag never blocks the upgrade;
        // an empty array always ends in UPGRADE.
        for (String tag : required) {
            if ("goblin_lab_power".equals(tag)
                    && powerLevel <= 0)
                return Outcome.NEEDS_POWER;
        }
        return Outcome.UPGRADE;
    }

    /** What using the Gateway means, given the server-wide repair state. */
    enum GateOutcome {
        NEEDS_POWER, VANILLA, PAY, PAY_AND_REPAIR
    }

    /**
     * Pure gate decision. Without power, or once the player has paid
     * ({@code playerGate >= 1}), the vanilla chain runs. Otherwise the player
     * pays, and the world's gateway is repaired too if it isn't yet.
     */
    static GateOutcome decideGate(int playerGate, int powerLevel, boolean worldRepaired) {
        // Power is checked before the paid flag, so a player who already paid but has power level
        // 0 gets NEEDS_POWER; gate treats that and VANILLA alike as Failed.
        if (powerLevel <= 0)
            return GateOutcome.NEEDS_POWER;
        if (playerGate >= 1)
            return GateOutcome.VANILLA;
        // Example: playerGate 0, power 2 and the world gateway not maxed gives PAY_AND_REPAIR; the
        // same with the gateway maxed gives PAY.
        return worldRepaired ? GateOutcome.PAY : GateOutcome.PAY_AND_REPAIR;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        World world = commandBuffer.getExternalData().getWorld();
        Ref<EntityStore> actor = context.getEntity();
        // Non-player entities get a null PlayerRef here, which keeps block null below and fails
        // the interaction.
        PlayerRef player = actor == null ? null : commandBuffer.getComponent(actor, PlayerRef.getComponentType());
        BlockPosition target = context.getTargetBlock();

        // station is only looked up when phasing is active for this world, so in every other world
        // block stays null and the use falls through to Failed.
        AugmentBlock block = Phasing.isActive(world) && player != null && target != null
                ? station(world, target)
                : null;
        // The gateway key is not in the phased key set, so it has to be routed before the
        // phased-key check that would otherwise fail it.
        if (block != null && "goblin_lab_gate".equals(block.getProgressionKey())) {
            gate(context, world, actor, player, target, block);
            return;
        }
        if (block == null || !Phasing.isPhasedKey(block.getProgressionKey())) {
            context.getState().state = InteractionState.Failed; // vanilla chain runs
            return;
        }
        // Set before deciding, so MAXED, NEEDS_POWER and a refused or unconfirmed payment all end
        // as Finished and keep the vanilla chain from running; only NOT_A_STATION resets it.
        context.getState().state = InteractionState.Finished;

        String key = block.getProgressionKey();
        int offset = block.getProgressionLevelOffset();
        int playerLevel = Phasing.level(player.getUuid(), key);
        // The next level is looked up relative to the offset: stored 5 with offset 3 asks the
        // block for level 3.
        AugmentBlockUpgradeLevel next = block.getLevel(Math.max(0, playerLevel - offset) + 1);
        // A missing level or a null tag array both count as no required tags.
        String[] required = next == null ? new String[0] : next.getRequiredAugmentTags();
        Outcome outcome = decide(key, playerLevel, offset, block.getMaxLevel(),
                required == null ? new String[0] : required,
                Phasing.level(player.getUuid(), "goblin_lab_power"));
        switch (outcome) {
            case MAXED -> player.sendMessage(Message.raw("This station is fully upgraded for you."));
            case NEEDS_POWER -> player.sendMessage(Message.raw("Power your generator first."));
            case UPGRADE -> {
                // Charge the cost of the effective next upgrade.
                MaterialQuantity[] cost = next.getCost();
                // With no cost the confirmation step is skipped and the first click upgrades.
                if (cost != null && cost.length > 0) {
                    CombinedItemContainer inventory = InventoryComponent.getCombined(commandBuffer, actor,
                            InventoryComponent.HOTBAR_FIRST);
                    // Checked before confirming, so a player who can't pay is told the cost at
                    // once instead of being asked to click twice.
                    if (!inventory.canRemoveMaterials(Arrays.asList(cost), true, true)) {
                        CONFIRM.forget(player.getUuid()); // can't pay → no pending confirm
                        player.sendMessage(Message.raw("You need " + describe(cost) + "."));
                        return;
                    }
                    // Two-click confirm, checked only once we know they can
                    // pay: the first click asks, a re-click on the same
                    // station at the same level pays.
                    String what = UseConfirm.target(target.x, target.y, target.z,
                            key, playerLevel);
                    // The target string holds the coordinates, key and stored level, so a click on
                    // another station, or on this one after its level changed, doesn't count as
                    // the second click.
                    if (!CONFIRM.confirm(player.getUuid(), what,
                            System.currentTimeMillis())) {
                        player.sendMessage(Message.raw(
                                "Upgrading costs " + describe(cost)
                                        + ". Use the station again to pay and upgrade."));
                        return;
                    }
                    // Removal can still fail after canRemoveMaterials passed, and then no level is
                    // recorded.
                    if (!inventory.removeMaterials(Arrays.asList(cost), true, true, true).succeeded()) {
                        player.sendMessage(Message.raw("You need " + describe(cost) + "."));
                        return;
                    }
                }
                // Record the effective level, rebased to absolute units.
                PhaseStore store = Phasing.store();
                // Rebases the one-step raise to absolute units: stored 5 with offset 3 gives 3 + 2
                // + 1 = 6; stored 1 below offset 3 gives 3 + 0 + 1 = 4.
                int level = offset + Math.max(0, playerLevel - offset) + 1;
                store.raise(player.getUuid(), key, level);
                // Runs only after the store holds the new level, so the refreshed view reads the
                // raised value.
                PhasingView.refresh(player);
                LOGGER.at(Level.INFO).log("Phasing: %s raised %s to %d", player.getUsername(), key, level);
                // Each listener is wrapped on its own, so one throwing doesn't stop the others and
                // the level stays raised.
                for (Listener listener : LISTENERS) {
                    try {
                        listener.upgraded(actor, player, world, key, level);
                    } catch (RuntimeException failure) {
                        LOGGER.at(Level.WARNING).withCause(failure)
                                .log("Phasing: upgrade listener failed");
                    }
                }
            }
            // Reached only when the block's max level is zero or less; undoes the Finished set
            // earlier.
            case NOT_A_STATION -> {
                // match the vanilla outcome for a block we don't own: fail.
                context.getState().state = InteractionState.Failed;
            }
        }
    }

    /**
     * Charges the acting player the gateway's level-1 cost once and marks them paid with stored
     * level 1. It repairs the world's shared gateway block too unless it is already maxed, using
     * the same CONFIRM map and message flow as a station upgrade.
     */
    private static void gate(@Nonnull InteractionContext context,
            @Nonnull World world, @Nonnull Ref<EntityStore> actor,
            @Nonnull PlayerRef player, @Nonnull BlockPosition target,
            @Nonnull AugmentBlock block) {
        // The world's gateway counts as repaired when its block is maxed.
        GateOutcome outcome = decideGate(
                Phasing.level(player.getUuid(), "goblin_lab_gate"),
                Phasing.level(player.getUuid(), "goblin_lab_power"),
                block.isMaxed());
        // Failed here hands the use to the vanilla chain, which is how a player who already paid
        // ends up using the gateway normally.
        if (outcome == GateOutcome.NEEDS_POWER || outcome == GateOutcome.VANILLA) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        context.getState().state = InteractionState.Finished;

        // Charge the gate's level-1 cost.
        AugmentBlockUpgradeLevel first = block.getLevel(1);
        // A missing level-1 entry or an empty cost lets the gateway be paid for free on the first
        // click.
        MaterialQuantity[] cost = first == null ? null : first.getCost();
        if (cost != null && cost.length > 0) {
            CombinedItemContainer inventory = InventoryComponent.getCombined(
                    context.getCommandBuffer(), actor, InventoryComponent.HOTBAR_FIRST);
            if (!inventory.canRemoveMaterials(Arrays.asList(cost), true, true)) {
                CONFIRM.forget(player.getUuid()); // can't pay → no pending confirm
                player.sendMessage(Message.raw("You need " + describe(cost) + "."));
                return;
            }
            // The first click states the cost, the second pays.
            String what = UseConfirm.target(target.x, target.y, target.z,
                    "goblin_lab_gate", 0);
            // Level 0 is fixed in the target because each player pays for the gateway only once.
            if (!CONFIRM.confirm(player.getUuid(), what,
                    System.currentTimeMillis())) {
                player.sendMessage(Message.raw("Repairing the Ancient Gateway costs "
                        + describe(cost) + ". Use it again to pay."));
                return;
            }
            if (!inventory.removeMaterials(Arrays.asList(cost), true, true, true)
                    .succeeded()) {
                // The removal itself can still fail after the check passed.
                player.sendMessage(Message.raw("You need " + describe(cost) + "."));
                return;
            }
        }

        // Written whether or not the world repair happens, so this player's next use returns
        // VANILLA.
        Phasing.store().raise(player.getUuid(), "goblin_lab_gate", 1);
        if (outcome == GateOutcome.PAY_AND_REPAIR) {
            // The world's gateway isn't repaired yet: repair it too.
            repairWorldGate(world, target, block);
        }
        player.sendMessage(Message.raw("You repaired the Ancient Gateway. Use it again to open a breach."));
        LOGGER.at(Level.INFO).log("Phasing: %s paid the Ancient Gateway%s", player.getUsername(),
                outcome == GateOutcome.PAY_AND_REPAIR ? " and repaired the world's gateway" : "");
    }

    /**
     * Raise the world's Ancient Gateway one level: swap in the next level's
     * replacement block, or, when there is none, set the level and apply the
     * next level's state.
     */
    private static void repairWorldGate(@Nonnull World world,
            @Nonnull BlockPosition target, @Nonnull AugmentBlock block) {
        // Re-fetches the block entity because the chunk store is needed for replacement and
        // saving.
        Ref<ChunkStore> ref = BlockModule.getBlockEntity(world, target.x, target.y, target.z);
        // Checked again here, so a gateway already at its last level isn't raised further.
        if (ref == null || !ref.isValid() || block.isMaxed())
            return;
        Store<ChunkStore> chunkStore = ref.getStore();
        // Unlike a per-player upgrade, this steps from the block's own current level, not a stored
        // player level.
        int level = block.getCurrentLevel() + 1;
        AugmentBlockUpgradeLevel next = block.getLevel(level);
        if (next == null)
            return;
        // A replacement block is swapped in instead of changing the level; otherwise the level is
        // set on the existing component.
        if (next.getReplaceBlock() != null) {
            AugmentBlocksUtils.replaceBlock(world, chunkStore, ref, next.getReplaceBlock());
        } else {
            block.setCurrentLevel(level);
            BlockModule.BlockStateInfo info = chunkStore.getComponent(ref,
                    BlockModule.BlockStateInfo.getComponentType());
            // Marked for saving so the changed level is written with the chunk.
            if (info != null)
                info.markNeedsSaving(chunkStore);
            if (next.getState() != null)
                AugmentBlocksUtils.applyState(world, chunkStore, ref, next.getState());
        }
        // Record the absolute level in the augment progression when this
        // world takes part in it.
        String key = block.getProgressionKey();
        if (key != null && AugmentProgression.participates(world)) {
            // Example: offset 2 and new block level 1 record absolute level 3.
            int absolute = block.getProgressionLevelOffset() + level;
            AugmentProgression.raise(key, absolute);
            LOGGER.at(Level.INFO).log("Phasing: '%s' raised to %d", key, absolute);
        } else {
            LOGGER.at(Level.INFO).log("Phasing: world '%s' is not a played instance copy, '%s' not recorded",
                    world.getName(), key);
        }
    }

    /**
     * Predicts Finished from the block alone, without looking at player levels, inventory, power
     * or the confirmation step.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        World world = context.getCommandBuffer().getExternalData().getWorld();
        BlockPosition target = context.getTargetBlock();
        Ref<EntityStore> actor = context.getEntity();
        AugmentBlock block = Phasing.isActive(world) && actor != null && target != null
                ? station(world, target)
                : null;
        context.getState().state = block != null && (Phasing.isPhasedKey(block.getProgressionKey())
                || "goblin_lab_gate".equals(block.getProgressionKey()))
                        ? InteractionState.Finished
                        : InteractionState.Failed;
    }

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    /**
     * Returns the AugmentBlock component at the position, or null when no valid block entity is
     * there or it lacks that component.
     */
    @Nullable
    static AugmentBlock station(@Nonnull World world, @Nonnull BlockPosition pos) {
        Ref<ChunkStore> ref = BlockModule.getBlockEntity(world, pos.x, pos.y, pos.z);
        return ref == null || !ref.isValid() ? null
                : ref.getStore().getComponent(ref, AugmentBlock.getComponentType());
    }

    private static String describe(MaterialQuantity[] cost) {
        StringBuilder sb = new StringBuilder();
        for (MaterialQuantity q : cost) {
            // The separator goes before every entry but the first, giving quantity then item id
            // per entry; an empty cost gives an empty string.
            if (!sb.isEmpty())
                sb.append(", ");
            sb.append(q.getQuantity()).append(' ').append(q.getItemId());
        }
        return sb.toString();
    }
}
