/*
 * Reacts to the generator-power upgrade reaching level 1 by choosing between the one-time global
 * first breach, a per-player copy of the breach, or nothing. register wires the codecs, loads the
 * persisted first owner, builds the copy-owner registry and its system, and subscribes the
 * listener, so it must run before any generator is powered. onGeneratorPowered feeds the found
 * flag and the distance to the nearest running event into the pure decide method, then calls
 * startFirst directly or startCopy on the main world's thread. Owners are kept in static volatile
 * fields read through firstOwner, pendingOwner and copyOwners, and a thread-local hands the copy
 * owner into the event start.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.adventure.worldevents.GlobalWorldEventManager;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventManager;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventsConfig;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventAction;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStartAction;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.context.LocationContext;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.talnerex.forgottentemple.interaction.TempleReturnPoints;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Starts the goblin-lab breach when a player powers the temple generator.
 *
 * <ul>
 *   <li>the generator was never found before → the global first breach starts and the
 *       powering player is recorded as its owner;</li>
 *   <li>a breach is already running within the exclusion radius of the player's
 *       main-world position → no extra breach, the player is told so;</li>
 *   <li>otherwise → a copy of the breach is started for the powering player and its
 *       owner is recorded.</li>
 * </ul>
 */
public final class PhasedEvents {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Flag recording that some player has found (and powered) the temple generator. */
    static final String GENERATOR_FOUND_FLAG = "goblin_lab_generator_found";
    /** The global first-breach event id. */
    static final UUID FIRST_EVENT_ID = UUID.fromString("e3f1c5d2-4b6a-4f8e-9c3b-1a2b3c4d5e6f");
    static final UUID PERPETUAL_EVENT_ID = UUID.fromString("60fb3b60-0403-4475-8478-b71d817aca83");
    /** The event started as a player's copy of the breach. */
    static final String COPY_EVENT = "ForgottenTemple_Goblin_Breach_Copy_Event";

    /** Who owns each started copy. */
    @Nullable
    private static volatile BreachCopyOwners copyOwners;

    /**
     * Carries the copy owner from {@link #startCopy} to code that runs synchronously on the
     * same thread inside {@code EventStartAction.startEvent()}; read through
     * {@link #pendingOwner()}.
     */
    private static final ThreadLocal<UUID> PENDING_OWNER = new ThreadLocal<>();

    /** Who lit the first generator; persisted in {@link #ownerFile}. */
    @Nullable
    private static volatile UUID firstOwner;
    /**
     * Null until register runs; while it is null, setFirstOwner keeps the owner only in memory.
     */
    @Nullable
    private static volatile Path ownerFile;

    private PhasedEvents() {
    }

    /** Registers the codecs, the breach-copy system and the generator-powered listener. */
    static void register(@Nonnull JavaPlugin plugin) {
        // The string ids are the type names under which configs select these classes, so changing
        // them leaves configs using the old names unresolved.
        plugin.getCodecRegistry(EventLocation.Config.TYPE_CODEC).register(
            "ForgottenTemple_PlayerLocation",
            EventPlayerLocation.Config.class,
            EventPlayerLocation.Config.CODEC
        );
        plugin.getCodecRegistry(EventAction.TYPE_CODEC).register(
            "ForgottenTemple_FirstBreachEnd",
            FirstBreachEndAction.class,
            FirstBreachEndAction.CODEC
        );
        // Loaded before the listener is registered, so firstOwner() reflects an earlier run by the
        // time any generator is powered; a missing or unreadable file leaves it null.
        ownerFile = plugin.getDataDirectory().resolve("phasing-first-breach.txt");
        firstOwner = readOwner(ownerFile);
        // One instance is both published in copyOwners and handed to the system, so startCopy and
        // the system work on the same records.
        BreachCopyOwners owners = new BreachCopyOwners(
            plugin.getDataDirectory().resolve("phasing-breach-copies.txt"),
            message -> LOGGER.at(Level.WARNING).log("%s", message)
        );
        copyOwners = owners;
        plugin.getEntityStoreRegistry().registerSystem(new BreachCopySystem(owners));

        // Fires for every upgrade, so the key filter is needed; any power level of 1 or more
        // enters onGeneratorPowered again, not only the first.
        PhasedUpgradeInteraction.addListener((ref, player, world, key, level) -> {
            if ("goblin_lab_power".equals(key) && level >= 1) {
                onGeneratorPowered(ref, player, world);
            }
        });
    }

    /**
     * Which start a powered generator gets.
     *
     * <ul>
     *   <li>{@link #FIRST}: the generator was never found before — the global first
     *       breach runs.</li>
     *   <li>{@link #COPY}: the generator was found before and no breach runs near the
     *       player — a copy is started for the player.</li>
     *   <li>{@link #EXCLUDED}: the generator was found before and a breach already runs
     *       within the exclusion radius of the player.</li>
     * </ul>
     */
    enum Start {
        FIRST,
        COPY,
        EXCLUDED
    }

    /**
     * Pure decision, independent of the running server.
     *
     * @param generatorFoundLevel    {@code goblin_lab_generator_found}: 0 or less means no
     *                               generator was ever found.
     * @param nearestEventDistanceSq Distance² from the player to the nearest running event;
     *                               negative when unknown or none is running.
     * @param exclusionRadius        Radius (blocks) within which an existing event excludes
     *                               a copy; {@code <= 0} disables the check.
     */
    static Start decide(int generatorFoundLevel, double nearestEventDistanceSq, int exclusionRadius) {
        // A level of 0 gives FIRST even with events running nearby, because the first breach is
        // never subject to exclusion.
        if (generatorFoundLevel <= 0) {
            return Start.FIRST;
        }
        // Example with radius 512: the threshold is 262144, so a distance² of 90000 (300 blocks)
        // is EXCLUDED and exactly 262144 is COPY because the comparison is strict. A negative
        // distance² always falls through to COPY. The cast to double before squaring keeps large
        // radii from overflowing int.
        if (exclusionRadius > 0
            && nearestEventDistanceSq >= 0.0
            && nearestEventDistanceSq < (double) exclusionRadius * exclusionRadius) {
            return Start.EXCLUDED;
        }
        return Start.COPY;
    }

    /**
     * The players among {@code present} whose power level is at least 1.
     * Returns {@code null} rather than an empty set when nobody is powered.
     */
    @Nullable
    static Set<UUID> powered(@Nonnull Iterable<UUID> present, @Nonnull ToIntFunction<UUID> powerLevel) {
        // The HashSet drops repeated ids, so a player listed twice in present appears once.
        Set<UUID> result = new HashSet<>();
        for (UUID playerId : present) {
            if (powerLevel.applyAsInt(playerId) >= 1) {
                result.add(playerId);
            }
        }
        // Callers must test for null, not for an empty set.
        return result.isEmpty() ? null : result;
    }

    /**
     * Reads each player's goblin_lab_power level through Phasing.level; the same null-for-none
     * rule applies.
     */
    @Nullable
    static Set<UUID> poweredAmong(@Nonnull Set<UUID> present) {
        return powered(present, playerId -> Phasing.level(playerId, "goblin_lab_power"));
    }

    /**
     * Null until someone powers the generator first, and also after an unreadable owner file was
     * ignored at startup.
     */
    @Nullable
    static UUID firstOwner() {
        return firstOwner;
    }

    /**
     * Non-null only on the thread currently inside startCopy's startEvent call; any other caller
     * or thread gets null.
     */
    @Nullable
    static UUID pendingOwner() {
        return PENDING_OWNER.get();
    }

    /**
     * The hook: a player just powered the temple generator.
     *
     * <p>The copy decision and start run on the main world's thread.</p>
     */
    public static void onGeneratorPowered(
        @Nonnull Ref<EntityStore> actor,
        @Nonnull PlayerRef player,
        @Nonnull World templeWorld
    ) {
        // With phasing disabled no flag is raised and no event starts.
        if (!Phasing.isEnabled()) {
            return;
        }
        UUID playerId = player.getUuid();
        GameFlagsResource flags = GameFlagsResource.get();

        // Nobody has found the generator yet: start the global first breach.
        if (decide(flags.getLevel(GENERATOR_FOUND_FLAG), -1.0, 0) == Start.FIRST) {
            startFirst(player, flags);
            return;
        }

        // The exclusion check and the copy always use the default world, whichever world the
        // generator stands in; without a default world nothing happens.
        World main = Universe.get().getDefaultWorld();
        if (main == null) {
            return;
        }
        // The store reads and the copy start run later as a task on the main world, so the player
        // may have moved or left by the time it runs.
        main.execute(() -> {
            Store<EntityStore> store = main.getEntityStore().getStore();
            Vector3d near = mainWorldPosition(player, main, store);
            WorldEventsConfig config = main.getGameplayConfig().getPluginConfig().get(WorldEventsConfig.class);
            // When the world has no WorldEventsConfig, 512 blocks is used.
            int radius = config != null ? config.exclusionRadius() : 512;
            // An unknown position passes -1, which decide treats as no nearby event, so a copy is
            // started.
            double nearest = near == null ? -1.0 : nearestEventDistanceSq(store, near);
            // Level 1 is passed because the first-breach case was handled earlier, so only COPY or
            // EXCLUDED can come back.
            switch (decide(1, nearest, radius)) {
                case COPY -> {
                    WorldEvent copy = startCopy(store, playerId);
                    // The square root turns the distance² back into blocks for the log; -1 stays
                    // -1.
                    LOGGER.at(Level.INFO).log(
                        "Phasing: breach copy for %s at %s (nearest event %.0f blocks) -> %s",
                        player.getUsername(), near,
                        nearest < 0 ? -1.0 : Math.sqrt(nearest),
                        copy == null ? "not started" : copy.uuid
                    );
                }
                case EXCLUDED -> {
                    player.sendMessage(Message.raw(
                        "A goblin breach is already open near you; no extra breach was opened for you."
                    ));
                    LOGGER.at(Level.INFO).log(
                        "Phasing: no breach copy for %s (event within %d blocks)",
                        player.getUsername(), radius
                    );
                }
                case FIRST -> {
                    // Decided above, kept exhaustive for the reader.
                }
            }
        });
    }

    /**
     * Owner saved and flag raised and flushed before the event starts, so a later powering reads a
     * level of 1 and takes the copy path.
     */
    private static void startFirst(@Nonnull PlayerRef player, @Nonnull GameFlagsResource flags) {
        setFirstOwner(player.getUuid());
        flags.raise(GENERATOR_FOUND_FLAG, 1);
        GameFlagsResource.flush();
        // False here means the first-breach event was already running; the broadcast and title
        // still go out either way.
        boolean started = GlobalWorldEventManager.startEvent(FIRST_EVENT_ID);

        // Tell every player in every live world; the title follows five seconds later.
        Message message = Message.translation("server.items.GoblinLab_Generator.FirstUse.message");
        for (World world : Universe.get().getWorlds().values()) {
            if (!world.isAlive()) {
                continue;
            }
            for (PlayerRef each : world.getPlayerRefs()) {
                each.sendMessage(message);
            }
        }
        // The delayed executor runs on the common pool, not on a world thread.
        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() ->
            EventTitleUtil.showEventTitleToUniverse(
                Message.translation("server.items.GoblinLab_Generator.FirstUse.title.primary"),
                Message.translation("server.items.GoblinLab_Generator.FirstUse.title.secondary"),
                EventTitleStyle.Default,
                null,
                15.0f,
                1.5f,
                1.5f
            )
        );
        LOGGER.at(Level.INFO).log(
            "Phasing: %s found the generator first; global first breach %s",
            player.getUsername(),
            started ? "started" : "already running"
        );
    }

    /**
     * Starts a copy of the breach for {@code owner} and records {@code owner} as the owner
     * of the started event.
     */
    @Nullable
    static WorldEvent startCopy(@Nonnull Store<EntityStore> store, @Nonnull UUID owner) {
        // Visible through pendingOwner() while startEvent() runs on this thread.
        PENDING_OWNER.set(owner);
        // Removing in finally keeps a throwing startEvent from leaving this owner attached to the
        // thread for later, unrelated starts.
        WorldEvent copy;
        try {
            copy = EventStartAction.startEvent(store, new WorldEventRecord(null, COPY_EVENT, true));
        } finally {
            PENDING_OWNER.remove();
        }
        // Read once into a local because the field is volatile; before register runs it is null
        // and the event still starts without a recorded owner. A null copy means no event started,
        // so nothing is recorded.
        BreachCopyOwners owners = copyOwners;
        if (copy != null && owners != null) {
            owners.put(copy.uuid, owner);
        }
        return copy;
    }

    /**
     * Where to measure the exclusion radius from: the live position when the player is in
     * the main world's store, else the player's recorded return point if it lies in the
     * main world; {@code null} when neither is available.
     */
    @Nullable
    private static Vector3d mainWorldPosition(
        @Nonnull PlayerRef player,
        @Nonnull World main,
        @Nonnull Store<EntityStore> store
    ) {
        // The live position is used only when the player's entity is valid and lives in this very
        // store, that is, in the main world.
        Ref<EntityStore> ref = player.getReference();
        if (ref != null && ref.isValid() && ref.getStore() == store) {
            TransformComponent transform = store.getComponent(
                ref, TransformComponent.getComponentType()
            );
            if (transform != null) {
                // Copied so later movement of the entity does not change the measuring point.
                return new Vector3d(transform.getPosition());
            }
        }
        // The fallback return point counts only when its world id equals the main world's id; a
        // point in any other world is ignored.
        UUID mainId = main.getWorldConfig().getUuid();
        TempleReturnPoints.ReturnPoint point = TempleReturnPoints.getReturnPoint(player.getUuid());
        if (point != null && mainId != null && mainId.equals(point.worldUuid())) {
            return new Vector3d(point.transform().getPosition());
        }
        return null;
    }

    /**
     * Squared distance from {@code pos} to the nearest location of a running event, or
     * {@code -1} when there is none. Collects the {@link LocationContext} locations of the
     * events in the {@link WorldEventManager} resource.
     */
    static double nearestEventDistanceSq(@Nonnull Store<EntityStore> store, @Nonnull Vector3d pos) {
        // Every LocationContext location of every running event is first flattened into one list,
        // handed through the forEach arguments instead of being captured by the lambdas.
        List<Vector3i> locations = new ArrayList<>();
        store.getResource(WorldEventManager.getResourceType()).forEach(
            locations,
            (event, out) -> event.context.forEach(
                LocationContext.class,
                out,
                null,
                (locationContext, list, ignored) -> list.add(locationContext.location())
            )
        );
        // -1 marks that no location has been seen, and the first location always replaces it;
        // locations at distance² 400 and 100 give 100. An event without a location context adds
        // nothing.
        double best = -1.0;
        for (Vector3i location : locations) {
            double dx = location.x - pos.x;
            double dy = location.y - pos.y;
            double dz = location.z - pos.z;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            if (best < 0.0 || distanceSq < best) {
                best = distanceSq;
            }
        }
        return best;
    }

    /**
     * Memory is updated before saving, so firstOwner() is correct even if the write fails; a
     * failed write only logs a warning.
     */
    private static void setFirstOwner(@Nonnull UUID owner) {
        firstOwner = owner;
        Path file = ownerFile;
        if (file == null) {
            return;
        }
        try {
            // Creates the data directory if it does not exist yet, since writeString will not.
            Files.createDirectories(file.getParent());
            Files.writeString(file, owner.toString());
        } catch (IOException failure) {
            LOGGER.at(Level.WARNING).withCause(failure).log("Phasing: could not save %s", file);
        }
    }

    /**
     * Any read failure or content that is not a UUID counts as no owner; strip tolerates
     * surrounding whitespace such as a trailing newline.
     */
    @Nullable
    private static UUID readOwner(@Nonnull Path file) {
        try {
            if (!Files.exists(file)) {
                return null;
            }
            return UUID.fromString(Files.readString(file).strip());
        } catch (IOException | IllegalArgumentException failure) {
            LOGGER.at(Level.WARNING).log("Phasing: ignoring unreadable %s", file);
            return null;
        }
    }
}
