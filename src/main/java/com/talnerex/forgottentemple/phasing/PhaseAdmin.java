/*
 * Registers the join hook and runs the phase admin subcommands. While phasing is enabled, each
 * connecting player is recorded in the phase store, so admins can later find them by name. `parse`
 * turns the command words into a `Request`. `reset` and `status` then look up the target with
 * `resolve`, trying online players before the store. They read or clear the store and format lines
 * with `label` and `describe`.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talnerex.forgottentemple.lab.TempleLabState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers Forgotten Temple's player-tracking hook for the phasing system and holds
 * the phase maintenance: reset one player's progress or read it back.
 */
public final class PhaseAdmin {

    private PhaseAdmin() {}

    /** Track each joining player's name/UUID for admin lookup. */
    static void register(@Nonnull final JavaPlugin plugin) {
        // The async handler runs at LATE priority and hands the same event on through `thenApply`,
        // so later stages of the chain still receive it.
        plugin.getEventRegistry().registerAsyncGlobal(EventPriority.LATE, PlayerConnectEvent.class, future -> future.thenApply(event -> {
            // Only record seen players while phasing is enabled.
            if (Phasing.isEnabled()) {
                final PlayerRef ref = event.getPlayerRef();
                Phasing.store().seen(ref.getUuid(), ref.getUsername(), System.currentTimeMillis());
            }
            // Returning the event is required even when nothing is recorded; otherwise the future
            // would complete with a different value.
            return event;
        }));
    }

    // --- phase admin subcommands -----------------------------------------------------

    public record Request(@Nonnull Kind kind, @Nullable String arg) {
        /**
         * USAGE stands for any malformed or unknown input; `arg` is null for it.
         */
        public enum Kind { RESET, STATUS, USAGE }
    }

    /**
     * Pure parse of {@code reset|status} args. Kept stateless so the argument grammar
     * can be tested without a server.
     */
    @Nonnull
    public static Request parse(@Nonnull final String[] words) {
        // No words means no subcommand, so usage is shown.
        if (words.length == 0) return new Request(Request.Kind.USAGE, null);
        final Request request;
        // Subcommand matching ignores case under the root locale, so "RESET" and "reset" behave
        // the same.
        switch (words[0].toLowerCase(Locale.ROOT)) {
            // `reset` needs exactly one target: ["reset"] and ["reset","a","b"] both give USAGE,
            // while ["reset","Bob"] gives RESET with "Bob".
            case "reset" -> request = words.length == 2 ? new Request(Request.Kind.RESET, words[1])
                    : new Request(Request.Kind.USAGE, null);
            // `status` takes an optional target: ["status"] gives STATUS with a null arg (list
            // everyone), ["status","Bob"] gives STATUS with "Bob", and three or more words give
            // USAGE.
            case "status" -> request = words.length <= 2 ? new Request(Request.Kind.STATUS, words.length == 2 ? words[1] : null)
                    : new Request(Request.Kind.USAGE, null);
            default -> request = new Request(Request.Kind.USAGE, null);
        }
        return request;
    }

    /**
     * Resolve a {@code reset}/{@code status} target to a player UUID. The online lookup is
     * passed in so this stays testable; an online player wins first, then the store's
     * lookup (a raw UUID string, or the most-recently-seen player with that name).
     * {@code null} means unknown.
     */
    @Nullable
    static UUID resolve(@Nonnull final String nameOrUuid, @Nonnull final Function<String, UUID> online,
            @Nonnull final PhaseStore store) {
        // An online match returns at once, so a live player beats an older stored player with the
        // same name.
        final UUID found = online.apply(nameOrUuid);
        return found != null ? found : store.resolve(nameOrUuid);
    }

    /** Pure: render a player's gate levels as a {@code key=level, …} line. */
    @Nonnull
    static String describe(@Nonnull final Map<String, Integer> levels) {
        // An empty map gives a fixed message instead of an empty string.
        if (levels.isEmpty()) return "no Goblin Lab progress";
        final StringBuilder out = new StringBuilder();
        // Entries come out in the map's own iteration order; with the sorted map from
        // `PhaseStore.levels`, {b=2, a=1} renders as "a=1, b=2".
        levels.forEach((key, level) -> {
            if (out.length() > 0) out.append(", ");
            out.append(key).append('=').append(level);
        });
        return out.toString();
    }

    @Nullable
    private static UUID onlineByName(@Nonnull final String name) {
        // Matching ignores case but otherwise needs the exact name, so a partial name finds no
        // online player and falls through to the store.
        final PlayerRef ref = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        return ref == null ? null : ref.getUuid();
    }

    /** Name shown in admin lines: the live name when online, else the stored one. */
    @Nonnull
    private static String label(@Nonnull final UUID player) {
        final PhaseStore store = Phasing.store();
        String name = store.nameOf(player);

        // The live username overrides the stored one, which may be stale after a rename.
        final PlayerRef online = Universe.get().getPlayer(player);
        if (online != null) {
            name = online.getUsername();
        }
        // An unknown name shows as "?", so the UUID is always printed alongside it.
        return (name == null ? "?" : name) + " (" + player + ")";
    }

    /**
     * {@code reset <player>} — clear one player's gate progress. Refreshes their view
     * immediately if they're online in the temple world.
     */
    @Nonnull
    public static String reset(@Nonnull final String nameOrUuid) {
        final PhaseStore store = Phasing.store();
        // An unknown target returns a message before anything in the store is touched.
        final UUID player = resolve(nameOrUuid, PhaseAdmin::onlineByName, store);
        if (player == null) {
            return "Unknown player '" + nameOrUuid + "' (not online and never seen by Forgotten Temple).";
        }
        // `store.reset` clears the levels and fires the store's listeners only when there was
        // progress; `had` picks the reply below.
        final boolean had = store.reset(player);
        final PlayerRef online = Universe.get().getPlayer(player);
        // The view is refreshed directly only for a player who is online and in the temple world;
        // players elsewhere are left alone.
        if (online != null && isInTemple(online)) PhasingView.refresh(online);
        return had ? "Reset the Goblin Lab progress of " + label(player) + "."
                : label(player) + " had no Goblin Lab progress.";
    }

    /**
     * {@code status [player]} — read-only inspection. Shows a player's gate levels, or
     * every player with progress if omitted.
     */
    @Nonnull
    public static List<String> status(@Nullable final String nameOrUuid) {
        final PhaseStore store = Phasing.store();
        final List<String> out = new ArrayList<>();
        // With a target, only that player's line is returned and no summary header is added.
        if (nameOrUuid != null) {
            final UUID player = resolve(nameOrUuid, PhaseAdmin::onlineByName, store);
            if (player == null) {
                out.add("Unknown player '" + nameOrUuid + "' (not online and never seen by Forgotten Temple).");
            } else {
                out.add(label(player) + ": " + describe(store.levels(player)));
            }
            return out;
        }
        // Without a target, every player with progress is listed after a header that also reports
        // whether phasing is on.
        final List<UUID> players = store.playersWithProgress();
        out.add("Phasing is " + (Phasing.isEnabled() ? "on" : "off") + "; "
                + players.size() + " player(s) with Goblin Lab progress.");
        for (final UUID player : players) {
            out.add(label(player) + ": " + describe(store.levels(player)));
        }
        return out;
    }

    /** True when {@code player} is in the temple world. */
    private static boolean isInTemple(@Nonnull final PlayerRef player) {
        // A player with no world id counts as outside the temple, as does a world id that
        // `getWorld` no longer resolves.
        final UUID worldId = player.getWorldUuid();
        final World world = worldId == null ? null : Universe.get().getWorld(worldId);
        return TempleLabState.isTempleWorld(world);
    }
}
