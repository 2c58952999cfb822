/*
 * Holds the shared static state behind per-player phasing: the enabled switch, the lab-world test,
 * the PhaseStore and live level providers. register sets all of it, creates the store, registers
 * the upgrade interaction's codec and then wires each lab subsystem in its own guarded call.
 * shutdown closes the store and stops three subsystems the same way. isActive gates world-specific
 * checks on enablement, a temple-world test and a one-entry memo of the lab test. level is the
 * single read path for a player's level and prefers a registered provider over the store.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talnerex.forgottentemple.lab.TempleLabState;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Per-player world phasing — composition root for the lab systems.
 *
 * <p>
 * The temple lab is shared, so each player has their own upgrade progress,
 * read and written on the <i>player-data</i> side.
 */
public final class Phasing {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Both defaults report off, so every check stays false until register replaces them.
     */
    private static volatile BooleanSupplier enabled = () -> false;
    /** Which worlds ARE a lab instance (for view/stations). */
    private static volatile Predicate<World> labWorld = w -> false;
    // Null until register().
    private static volatile PhaseStore store;

    /** Last-world memo for {@link #isActive}. */
    private static volatile LabMemo labMemo;

    /**
     * The weak reference lets a world be unloaded and collected even while it is the memoized one.
     */
    private record LabMemo(@Nonnull WeakReference<World> world, boolean lab) {
    }

    /**
     * Concurrent map, since providers can be registered while level is reading it.
     */
    private static final Map<String, ToIntFunction<UUID>> PROVIDERS = new ConcurrentHashMap<>();

    private Phasing() {
    }

    /**
     * Wire the subsystem.
     */
    public static void register(@Nonnull JavaPlugin plugin, @Nonnull BooleanSupplier enabledSupplier,
            @Nonnull Predicate<World> isLabWorld) {
        enabled = enabledSupplier;
        labWorld = isLabWorld;
        // Built before the subsystems are wired, so their registration can call store() without it
        // throwing.
        store = new PhaseStore(plugin.getDataDirectory().resolve("phasing.json"),
                message -> LOGGER.at(Level.WARNING).log("%s", message));
        plugin.getCodecRegistry(Interaction.CODEC).register(PhasedUpgradeInteraction.ID,
                PhasedUpgradeInteraction.class, PhasedUpgradeInteraction.CODEC);
        // Each part registers on its own, so one failing doesn't leave the
        // rest unwired.
        runPart("view registration", () -> PhasingView.register(plugin));
        runPart("stations registration", () -> LabStations.register(plugin));
        runPart("crafting registration", () -> CraftGate.register(plugin));
        runPart("console registration", () -> ConsoleBreach.register(plugin));
        runPart("world events registration", () -> PhasedEvents.register(plugin));
        runPart("merchant stock registration", () -> MerchantStock.register(plugin));
        runPart("memory statue registration", () -> MemoryStatue.register(plugin));
        runPart("admin registration", () -> PhaseAdmin.register(plugin));
        LOGGER.at(Level.INFO).log("Registered per-player lab phasing (%d players with progress)",
                store.playersWithProgress().size());
    }

    /**
     * Also catches LinkageError, so a subsystem whose classes fail to load is logged and skipped
     * and the remaining wiring still runs.
     */
    private static void runPart(@Nonnull String part, @Nonnull Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.at(Level.WARNING).withCause(failure).log("Phasing: %s failed", part);
        }
    }

    /** Close the store and shut down the view, merchant stock and console. */
    public static void shutdown() {
        // When register never ran there is no store to close, but the three shutdowns below still
        // run.
        PhaseStore current = store;
        if (current != null)
            current.close();
        runPart("view shutdown", PhasingView::shutdown);
        runPart("merchant stock shutdown", MerchantStock::shutdown);
        runPart("console shutdown", ConsoleBreach::shutdown);
    }

    /** Is phasing switched on? */
    public static boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    /**
     * Is phasing on for this <i>specific</i> world? Only temple worlds that
     * are lab worlds take part; the lab check is memoized by world identity.
     *
     * @param world the world in question. Null → false.
     */
    public static boolean isActive(@Nullable World world) {
        // The cheap checks come first; the lab predicate runs only for an enabled temple world.
        if (world == null || !isEnabled() || !TempleLabState.isTempleWorld(world))
            return false;
        LabMemo memo = labMemo;
        // Only one world is remembered, so alternating between two worlds reruns the predicate on
        // each switch; a collected world reads as null and also recomputes.
        if (memo == null || memo.world().get() != world) {
            memo = new LabMemo(new WeakReference<>(world), labWorld.test(world));
            labMemo = memo;
        }
        return memo.lab();
    }

    /**
     * Where a rejoining player lands: a fixed spot when
     * {@link FenceGate#landInFront} says so, otherwise the given
     * {@code landing}.
     */
    @Nonnull
    public static Transform rejoinLanding(@Nonnull World templeWorld,
            @Nonnull UUID player, @Nonnull Transform landing) {
        Vector3d pos = landing.getPosition();
        // The power level comes through level, so a registered provider for that key overrides the
        // stored value.
        if (!FenceGate.landInFront(isActive(templeWorld),
                pos.x, pos.y, pos.z,
                level(player, "goblin_lab_power")))
            return landing;
        // A fixed position and rotation, independent of the given landing.
        return new Transform(
                FenceGate.BACK_X,
                FenceGate.BACK_Y,
                FenceGate.BACK_Z,
                0f, (float) Math.PI, 0f);
    }

    /** The persistence store. Safe to call once {@link #register} has wired it. */
    @Nonnull
    public static PhaseStore store() {
        PhaseStore current = store;
        // Throws before register instead of returning null, unlike level, which reads 0 in that
        // case.
        if (current == null)
            throw new IllegalStateException("phasing not registered");
        return current;
    }

    /**
     * A player's current level for a key. Keys with a registered {@link #registerLevelProvider
     * level provider} are computed from live state (no stored level, no overwrite); all other
     * keys fall back to the persistent {@link #store()}.
     */
    public static int level(@Nullable UUID player, @Nonnull String key) {
        ToIntFunction<UUID> provider = PROVIDERS.get(key);
        // A provider takes precedence over the store; with a null player it returns 0 without
        // calling the provider.
        if (provider != null)
            return player == null ? 0 : provider.applyAsInt(player);
        PhaseStore current = store;
        // Before register, every key without a provider reads as 0.
        return current == null ? 0 : current.level(player, key);
    }

    /**
     * Register a <b>live level provider</b> for a progression key — the single
     * source of truth for that key's level. {@link #level} then computes it
     * through the provider instead of reading the store.
     */
    public static void registerLevelProvider(@Nonnull String key, @Nonnull ToIntFunction<UUID> provider) {
        // Replaces any earlier provider for the same key; from then on level never reads that key
        // from the store.
        PROVIDERS.put(key, provider);
    }

    /**
     * Progression keys that are upgraded per player.
     */
    public static final Set<String> PHASED_KEYS = Set.of(
            "goblin_lab_power", "goblin_lab_teleporter",
            "goblin_lab_recipe_a", "goblin_lab_recipe_b", "goblin_lab_recipe_c",
            "goblin_lab_bench", "goblin_breach_duration");
    /**
     * The gateway key, kept out of PHASED_KEYS so isPhasedKey rejects it and it takes its own
     * path.
     */
    public static final String GATE = "goblin_lab_gate";

    /**
     * Is this key one of the {@link #PHASED_KEYS}?
     */
    public static boolean isPhasedKey(@Nullable String key) {
        // The null check is needed because a Set.of set throws on contains(null).
        return key != null && PHASED_KEYS.contains(key);
    }

    /**
     * React to phasing being switched on or off.
     */
    public static void onEnabledChanged() {
        PhaseStore current = store;
        // Online players are stamped only when switching on; switching off skips the stamp but
        // still refreshes views and the craft gate.
        if (current != null && isEnabled()) {
            // Stamp every online player as seen now.
            for (PlayerRef r : Universe.get().getPlayers())
                current.seen(r.getUuid(), r.getUsername(), System.currentTimeMillis());
        }

        PhasingView.refreshAll();
        CraftGate.onEnabledChanged();
    }
}
