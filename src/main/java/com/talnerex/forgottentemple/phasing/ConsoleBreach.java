/*
 * Gives each goblin breach an opening time based on the breach-console level of its opener, and
 * supplies the console's per-level looks. register wires the flow. A confirmed summon packet goes
 * through a two-step check on the world thread into SUMMONS. A starting breach world is matched by
 * its return-point world, and the matched summoner goes into SUMMONERS. The first player ready in
 * the world triggers applyBonus, which picks the opener, reads their level, and extends the
 * remaining time. HANDLED, together with a marker file, keeps the bonus to once per world, and
 * world removal clears both in-memory maps.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.builtin.portals.integrations.PortalUpgradesConfig;
import com.hypixel.hytale.builtin.portals.integrations.PortalWorldConfig;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.builtin.portals.ui.PortalSummonPrompt;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.PortalSummonPageResult;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.StartWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player opening time for goblin breaches: a phased breach gets the time
 * bonus of the console level of the player who opened it, and the console
 * shows one phased look per level.
 *
 * <p>The opener is the player whose summon matched the breach world, or else
 * the first player ready in it. The bonus is applied once per breach; a marker
 * file in the world's save folder keeps it from being applied again after a
 * restart.
 */
public final class ConsoleBreach {

    /** Upgrade key of the breach console. */
    static final String KEY = "goblin_breach_duration";
    /** Portal type of the phased breach. */
    static final String BREACH_PORTAL_TYPE = "Goblin_Breach";

    /** Position of the console block. */
    static final int CONSOLE_X = 4982;
    static final int CONSOLE_Y = 162;
    static final int CONSOLE_Z = 5047;

    /**
     * The same block id is used for both the broken and the fixed looks; only the variant differs.
     */
    private static final String CONSOLE = "GoblinLab_Console";

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Who summoned what, until the breach world starts or the window lapses. */
    private static final BreachTime.Summons SUMMONS = new BreachTime.Summons();

    /** The summoner of each breach world, until its bonus is applied. */
    private static final Map<UUID, UUID> SUMMONERS = new ConcurrentHashMap<>();

    /** Breach worlds whose opener bonus has already been handled. */
    private static final Set<UUID> HANDLED = ConcurrentHashMap.newKeySet();

    /**
     * Marker file written into a breach world's save folder once its opener
     * bonus has been handled.
     */
    static final String MARKER = "forgottentemple-breach-bonus.txt";

    /** Inbound filter watching for summon confirmations. */
    private static volatile PacketFilter summonWatcher;

    private ConsoleBreach() {
    }

    /**
     * Registers the upgrade message, the summon watcher, and the world and
     * player listeners.
     */
    static void register(@Nonnull JavaPlugin plugin) {
        // The listener is called for every phased upgrade; only upgrades of the console key send
        // the new level's opening time to that player.
        PhasedUpgradeInteraction.addListener((actor, player, world, key, level) -> {
            if (KEY.equals(key)) {
                player.sendMessage(Message.raw(openingTimeText(level)));
            }
        });
        try {
            // The filter sees every inbound packet and reacts only to a summon page result with
            // summon set; it is kept so shutdown can deregister it.
            summonWatcher = PacketAdapters.registerInbound((player, packet) -> {
                if (packet instanceof PortalSummonPageResult result && result.summon) {
                    onSummonConfirmed(player);
                }
            });

            plugin.getEventRegistry().registerGlobal(
                    EventPriority.LAST, StartWorldEvent.class, e -> onWorldStart(e.getWorld()));

            // Player readiness is what applies the bonus; a starting world only records its
            // summoner.
            plugin.getEventRegistry().registerGlobal(EventPriority.LAST, PlayerReadyEvent.class,
                    ConsoleBreach::onReady);

            // Dropping a leaving player's pending summon keeps a breach that starts later from
            // being credited to them.
            plugin.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class,
                    e -> SUMMONS.forget(e.getPlayerRef().getUuid()));

            // Drop per-world state when a world goes away.
            plugin.getEventRegistry().registerGlobal(RemoveWorldEvent.class, e -> {
                // Clears entries left for a world whose bonus was never applied, and its handled
                // flag; the marker file stays on disk.
                UUID id = e.getWorld().getWorldConfig().getUuid();
                SUMMONERS.remove(id);
                HANDLED.remove(id);
            });
        } catch (LinkageError failure) {
            // Breaches then open with their normal time limit.
            LOGGER.at(Level.WARNING).withCause(failure).log(
                    "Phasing: per-player breach time unavailable on this server");
        }
    }

    /** Whether phasing is enabled and active in the ForgottenTemple world. */
    static boolean breachPhasingActive() {
        // Every handler checks this first, so with phasing off no summon is recorded and no bonus
        // is applied.
        return Phasing.isEnabled() && Phasing.isActive(Universe.get().getWorld("ForgottenTemple"));
    }

    /** Deregisters the summon watcher. */
    static void shutdown() {
        // Clearing the field before deregistering makes a second shutdown call do nothing.
        PacketFilter watcher = summonWatcher;
        summonWatcher = null;
        if (watcher != null) {
            try {
                PacketAdapters.deregisterInbound(watcher);
            } catch (IllegalArgumentException | LinkageError e) {
                // Already gone or not available; nothing more to do.
            }
        }
    }

    /**
     * Records a summon when the player's summon page was open, then closed,
     * and one held portal key was used up. Both checks run on the player's
     * world thread, the second one task after the first.
     */
    private static void onSummonConfirmed(@Nonnull PlayerRef player) {
        if (!breachPhasingActive()) {
            return;
        }
        Ref<EntityStore> ref = player.getReference();
        UUID worldId = player.getWorldUuid();
        // A player with no world or no entity reference records nothing.
        World world = worldId == null ? null : Universe.get().getWorld(worldId);
        if (ref == null || world == null) {
            return;
        }
        // First task: the summon prompt component must still be present, proving the page was open
        // when the packet arrived.
        world.execute(() -> {
            if (!ref.isValid() || ref.getStore()
                    .getComponent(ref, PortalSummonPrompt.getComponentType()) == null) {
                return;
            }
            // Captured before the second task is queued, so the comparison below sees the count
            // from before the summon was handled.
            int keysBefore = heldPortalKeys(ref);
            world.execute(() -> {
                // Example: holding 3 keys, the second task records a summon only if 2 remain and
                // the prompt is gone; swapping the held item also breaks the match.
                if (!ref.isValid() || keysBefore <= 0
                        || ref.getStore().getComponent(ref, PortalSummonPrompt.getComponentType()) != null
                        || heldPortalKeys(ref) != keysBefore - 1) {
                    // No key was used, so no breach was summoned.
                    return;
                }
                // The world id captured at packet time becomes the origin world that onWorldStart
                // matches against the breach's return point.
                SUMMONS.add(new BreachTime.Summon(player.getUuid(), worldId, System.nanoTime()));
            });
        });
    }

    private static int heldPortalKeys(@Nonnull Ref<EntityStore> ref) {
        // Size of the held stack if it is a portal key, else 0.
        ItemStack held = InventoryComponent.getItemInHand(ref.getStore(), ref);
        // Holding 5 items that are not portal keys yields 0, which the second check treats as no
        // summon.
        return held != null && !held.isEmpty()
                && held.getItem() != null && held.getItem().getPortalKey() != null
                ? held.getQuantity() : 0;
    }

    /** The per-world marker file, or {@code null} if the world has no save path. */
    @Nullable
    private static Path marker(@Nonnull World world) {
        Path dir = world.getSavePath();
        return dir == null ? null : dir.resolve(MARKER);
    }

    /**
     * With no save path nothing is written, so only the in-memory HANDLED set guards such a world,
     * and it is cleared on restart.
     */
    private static void writeMarker(@Nullable Path marker) {
        if (marker == null) {
            return;
        }
        try {
            // Only the file's existence is checked later; its text is never read.
            Files.writeString(marker, "opener bonus applied\n");
        } catch (IOException failure) {
            // Without the marker a restart would handle this breach again; log it and go on.
            LOGGER.at(Level.WARNING).withCause(failure).log("Phasing: could not write %s", marker);
        }
    }

    /**
     * Matches a starting phased breach world to a pending summon from the
     * world its return point leads to, and remembers the summoner.
     */
    private static void onWorldStart(@Nonnull World world) {
        // Only worlds flagged to be deleted on universe start are considered, and only while
        // phasing is active.
        if (!breachPhasingActive() || !world.getWorldConfig().isDeleteOnUniverseStart()) {
            return;
        }
        PortalKey key = portalKey(world);
        if (key == null || !isPhasedBreach(key.getPortalType())) {
            return;
        }
        // The return point names the world the player summoned from, which is the key SUMMONS is
        // matched on.
        InstanceWorldConfig instance = InstanceWorldConfig.get(world.getWorldConfig());
        WorldReturnPoint ret = instance == null ? null : instance.getReturnPoint();
        if (ret == null || ret.getWorld() == null) {
            return;
        }
        // When two players summon from the same world within the window, breach worlds are matched
        // to them in arrival order.
        UUID summoner = SUMMONS.take(ret.getWorld(), System.nanoTime());
        if (summoner != null) {
            SUMMONERS.put(world.getWorldConfig().getUuid(), summoner);
        }
    }

    /**
     * Applies the opener bonus when a player is ready in a world that has not
     * been handled yet.
     */
    private static void onReady(@Nonnull PlayerReadyEvent event) {
        World world = event.getPlayer().getWorld();
        // This early check skips the component lookup; applyBonus repeats it because it can be
        // reached by concurrent ready events.
        if (world == null || !breachPhasingActive()
                || HANDLED.contains(world.getWorldConfig().getUuid())) {
            return;
        }
        Ref<EntityStore> ref = event.getPlayerRef();
        PlayerRef entrant = ref != null && ref.isValid()
                ? ref.getStore().getComponent(ref, PlayerRef.getComponentType()) : null;
        if (entrant != null) {
            applyBonus(world, entrant.getUuid());
        }
    }

    /**
     * @param entrant who just loaded in, consulted only when nobody was summoned
     */
    private static void applyBonus(@Nonnull World world, @Nonnull UUID entrant) {
        UUID worldId = world.getWorldConfig().getUuid();
        PortalKey key = portalKey(world);
        // Non-breach worlds are never marked handled, so every ready player in them reaches this
        // check again.
        if (key == null || !isPhasedBreach(key.getPortalType()) || HANDLED.contains(worldId)) {
            return;
        }
        PortalWorld portal = world.getEntityStore().getStore().getResource(PortalWorld.getResourceType());
        // A world with no portal resource or no time limit is left unhandled and gets no marker.
        if (portal == null || !portal.exists() || !portal.hasTimeLimit()) {
            return;
        }
        // The marker is written before the timer changes, so a restart does not
        // apply the bonus a second time.
        Path marker = marker(world);
        // A marker left before a restart only restores the in-memory flag; the timer is not
        // touched.
        if (marker != null && Files.exists(marker)) {
            HANDLED.add(worldId);
            LOGGER.at(Level.INFO).log(
                    "Phasing: breach %s already got its opener bonus before a restart", world.getName());
            return;
        }
        // add returns false when another ready event got here first, so only one caller goes on to
        // change the time.
        if (!HANDLED.add(worldId)) {
            return;
        }
        writeMarker(marker);
        // Removing the entry consumes it; with no summoner, the player who triggered this ready
        // event counts as the opener.
        UUID summoner = SUMMONERS.remove(worldId);
        UUID opener = summoner != null ? summoner : entrant;
        int level = Phasing.level(opener, KEY);
        // The bonus is read from the portal's own type, for the opener's console level.
        int bonus = extraSeconds(portal.getPortalType(), level);
        // Time the portal already has beyond the key's limit counts against the bonus.
        int applied = Math.max(0, portal.getTimeLimitSeconds() - key.getTimeLimitSeconds());
        int add = BreachTime.secondsToAdd(bonus, applied);
        // The time is read before any change, so the log shows the before and after values.
        double before = portal.getRemainingSeconds(world);
        if (add > 0) {
            // Extend from the live remaining time.
            PortalWorld.setRemainingSeconds(world, before + add, false);
        }
        LOGGER.at(Level.INFO).log(
                "Phasing: breach %s opener %s (%s) level %d bonus %d s, vanilla extra %d s,"
                        + " added %d s, remaining %.0f -> %.0f s",
                world.getName(), opener, summoner != null ? "summoner" : "first entrant",
                level, bonus, applied, add, before, portal.getRemainingSeconds(world));
    }

    /** The portal key config carried by this world, if any. */
    @Nullable
    private static PortalKey portalKey(@Nonnull World world) {
        PortalWorldConfig config = world.getWorldConfig().getPluginConfig()
                .get(PortalWorldConfig.class);
        return config == null ? null : config.getConfig();
    }

    @Nullable
    private static PortalUpgradesConfig upgrades(@Nullable PortalType type) {
        GameplayConfig gameplay = type == null ? null : type.getGameplayConfig();
        // A missing type or gameplay config yields null, which makes isPhasedBreach false and
        // extraSeconds 0.
        return gameplay == null ? null
                : gameplay.getPluginConfig().get(PortalUpgradesConfig.class);
    }

    /** Whether the portal type's upgrades use the breach console's flag key. */
    static boolean isPhasedBreach(@Nullable PortalType type) {
        PortalUpgradesConfig upgrades = upgrades(type);
        return upgrades != null && KEY.equals(upgrades.getUpgradeFlagKey());
    }

    /** Extra seconds the portal type's upgrade grants at the given level, or 0. */
    static int extraSeconds(@Nullable PortalType type, int level) {
        PortalUpgradesConfig upgrades = upgrades(type);
        // A level with no upgrade entry, or a type without upgrades, grants 0 extra seconds.
        PortalUpgradesConfig.PortalUpgrade upgrade = upgrades == null ? null : upgrades.getUpgrade(level);
        return upgrade == null ? 0 : upgrade.getExtraTimeLimitSeconds();
    }

    /** The opening time a console level produces, as told to the upgrading player. */
    private static String openingTimeText(int level) {
        // The text uses the Goblin_Breach asset's base time, not a particular world's key; if the
        // asset is missing, the base counts as 0.
        PortalType type = PortalType.getAssetMap().getAsset(BREACH_PORTAL_TYPE);
        int base = type == null ? 0 : type.getTimeLimitSeconds();
        int bonus = extraSeconds(type, level);
        // Example: base 600 and bonus 300 give "last 900 s (600 + 300)".
        return "Breach console level " + level + ": breaches you open"
                + " last " + (base + bonus) + " s (" + base + " + " + bonus + ").";
    }

    /**
     * One cell per console level at the console block, going from the broken
     * look to that level's fixed look.
     */
    @Nonnull
    static List<PhaseCell> cells() {
        // Levels 1 to 3 share the same block position and key; each level's target look uses the
        // variant FixedT plus its level number.
        List<PhaseCell> out = new ArrayList<>();
        PhaseCell.Look broken = PhaseCell.Look.of(CONSOLE, null);
        for (int level = 1; level <= 3; level++) {
            out.add(new PhaseCell(
                    CONSOLE_X, CONSOLE_Y, CONSOLE_Z, KEY, level,
                    broken, PhaseCell.Look.of(CONSOLE, "FixedT" + level)));
        }
        return out;
    }
}
