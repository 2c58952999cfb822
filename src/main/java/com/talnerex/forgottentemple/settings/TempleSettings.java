/*
 * Defines one static catalog of settings: on/off toggles and multi-choice selects. Each entry
 * bundles its section, command words, label, config key, accessor functions and the texts for each
 * state. A toggle's on predicate reads its state from the mod and its set consumer writes it back.
 * A select's current function reads a stored string that choiceFor maps to a command argument.
 * toggle, select and options scan the immutable lists in catalog order, and nothing here holds
 * mutable state.
 */
package com.talnerex.forgottentemple.settings;

import com.talnerex.forgottentemple.ForgottenTempleMod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The settings catalog: the toggles and selects with their texts, one definition that the
 * /ft commands and the settings UI share.
 *
 * A {@link Toggle} holds the option definition and the message for either state, so every
 * surface prints the same text. The commands resolve their toggles through
 * {@link #toggle(String)}.
 */
public final class TempleSettings {

    /** The section each option is listed under, in this order. */
    public enum Section {
        /**
         * values() yields these in declaration order. Each group word is the first token after ft
         * in its toggles' commands; for example, SPAWN gives "ft spawn blocks on".
         */
        PROTECTION("protect", "Protection"),
        /**
         * SPAWN holds the spawn-area toggles blocks, safe and npcs.
         */
        SPAWN("spawn", "Spawn area"),
        /**
         * WORLD holds the whole-temple player rules plus closed, and both selects are also filed
         * under it.
         */
        WORLD("world", "World"),
        /**
         * NPCS maps to the "npcs" group with the damage, mobs and freeze toggles; the spawn-area
         * NPC toggle sits under SPAWN instead.
         */
        NPCS("npcs", "NPCs"),
        /**
         * PHASING holds the per-player toggles, so the lab toggle's command is "ft phasing lab".
         */
        PHASING("phasing", "Per player");

        /**
         * group and title are independent: NPCS uses "npcs" in commands and "NPCs" as the header.
         */
        private final String group;
        private final String title;

        Section(String group, String title) {
            this.group = group;
            this.title = title;
        }

        /** The /ft &lt;group&gt; command group this section maps onto. */
        public String group() { return group; }

        /** Human header shown above the section in the settings UI. */
        public String title() { return title; }
    }

    /**
     * One on/off toggle and every message it needs. The command names are
     * derived: /ft &lt;section group&gt; &lt;option&gt; [on|off].
     */
    public record Toggle(String id, Section section, String option, String label,
                         String configKey, Predicate<ForgottenTempleMod> on,
                         BiConsumer<ForgottenTempleMod, Boolean> set,
                         String onText, String offText) {

        /** The concrete command for one state: /ft &lt;group&gt; &lt;option&gt; on|off. */
        public String commandLine(boolean value) {
            // Example: the Pvp toggle (group world, option pvp) gives "ft world pvp on" for true
            // and "ft world pvp off" for false.
            return "ft " + section.group() + " " + option + (value ? " on" : " off");
        }

        /** The option prefix shared by both commands, for the usage/help lines. */
        public String command() {
            // Unlike commandLine, this has no leading "ft " and no state: "spawn npcs" for
            // SpawnNpcs. The group-plus-option pair keeps it distinct from the NPCS section's
            // "npcs damage".
            return section.group() + " " + option;
        }
    }

    /**
     * The leading space lets it be appended straight after a sentence in the off texts of the
     * templenpcs and wildlife toggles.
     */
    private static final String NPCS_DO_NOT_COME_BACK =
            " Killed temple NPCs do not come back while /ft npcs mobs is off or time is frozen "
            + "(the defaults).";

    /**
     * Each on predicate reports the user-facing state and each set consumer receives that same
     * state. Build, Pvp, FallDamage and Mobs therefore negate in both directions: turning Pvp on
     * calls setDisablePvP(false), and isPvPDisabled() true reads as off. The id is the key for
     * toggle(String) and sometimes differs from configKey, as with SafeSpawn and GodModeAtSpawn,
     * or Build and ProtectWorld. Every group and option pair in this list is distinct, so each
     * command names exactly one toggle.
     */
    public static final List<Toggle> TOGGLES = List.of(
            new Toggle("ProtectStations", Section.PROTECTION, "stations",
                    "Stations (Lattice, lab benches, generator, lab teleporters, fragment portal, memory statue)",
                    "ProtectStations", plugin -> plugin.isProtectStations(),
                    ForgottenTempleMod::setProtectStations,
                    "Stations are protected: the Runebinder's Lattice, the Goblin Lab tinkering bench, "
                            + "generator and recipe-set benches, the lab teleporters, the fragment portal "
                            + "and the memory statue cannot be broken, damaged or blown up.",
                    "Stations are no longer protected: they can be broken wherever /ft protect build allows it."),
            new Toggle("ProtectPortals", Section.PROTECTION, "portals",
                    "Portals (entry, exit, Electrum teleporters)",
                    "ProtectPortals", plugin -> plugin.isProtectPortals(),
                    ForgottenTempleMod::setProtectPortals,
                    "Portals are protected in the temple: entry and exit portals and Electrum teleporters.",
                    "Portals in the temple are no longer protected: they can be broken wherever /ft protect build allows it."),
            new Toggle("ProtectTempleNPCs", Section.PROTECTION, "templenpcs",
                    "Temple NPCs (merchants and residents)",
                    "ProtectTempleNPCs", plugin -> plugin.isProtectTempleNPCs(),
                    ForgottenTempleMod::setProtectTempleNPCs,
                    "Temple NPCs are protected: the merchants (Kweebec merchant, Klops) and the residents "
                            + "(Kweebecs, Feran, goblins, Goblin Scientist) cannot be hurt.",
                    "Temple NPCs are no longer protected: merchants and residents can be hurt while "
                            + "/ft npcs damage is on. A killed merchant takes its shop with it." + NPCS_DO_NOT_COME_BACK),
            new Toggle("ProtectWildlife", Section.PROTECTION, "wildlife",
                    "Wildlife (passive animals)",
                    "ProtectWildlife", plugin -> plugin.isProtectWildlife(),
                    ForgottenTempleMod::setProtectWildlife,
                    "Wildlife is protected: passive animals, fish and birds in the temple cannot be hurt; "
                            + "predators and hostile creatures can.",
                    "Wildlife is no longer protected: passive animals, fish and birds can be hurt while "
                            + "/ft npcs damage is on." + NPCS_DO_NOT_COME_BACK),
            new Toggle("ProtectHostiles", Section.PROTECTION, "hostiles",
                    "Hostile mobs (makes them unkillable)",
                    "ProtectHostiles", plugin -> plugin.isProtectHostiles(),
                    ForgottenTempleMod::setProtectHostiles,
                    "Hostiles are protected: hostile mobs and predators in the temple are now unkillable.",
                    "Hostiles are no longer protected: hostile mobs and predators can be hurt while "
                            + "/ft npcs damage is on."),
            // The whole-temple break/place gate (building opens in the spawn area only when
            // /ft spawn blocks is off). Inverted naming: enabled = NOT protected.
            new Toggle("Build", Section.PROTECTION, "build",
                    "Building (whole temple)",
                    "ProtectWorld", plugin -> !plugin.isProtectWorld(),
                    (plugin, on) -> plugin.setProtectWorld(!on),
                    "Building is allowed in the temple (the spawn area only with /ft spawn blocks off).",
                    "Building is off: blocks in the temple cannot be broken or placed."),
            // "Allowed" phrasing: ON makes the entry and exit portals breakable in all worlds.
            new Toggle("BreakPortals", Section.PROTECTION, "breakportals",
                    "Players may break entry/exit portals in all worlds",
                    "AllowBreakPortals", plugin -> plugin.isAllowBreakPortals(),
                    ForgottenTempleMod::setAllowBreakPortals,
                    "Players may break entry and exit portals in all worlds.",
                    "Entry and exit portals are protected in all worlds."),
            new Toggle("ProtectSpawn", Section.SPAWN, "blocks",
                    "Block protection",
                    "ProtectSpawn", plugin -> plugin.isProtectSpawn(),
                    ForgottenTempleMod::setProtectSpawn,
                    "Spawn area blocks are protected: they cannot be broken or placed, also with /ft protect build on.",
                    "Spawn area blocks follow /ft protect build."),
            new Toggle("SafeSpawn", Section.SPAWN, "safe",
                    "Players take no damage (mobs, PvP, falls, everything)",
                    "GodModeAtSpawn", plugin -> plugin.isGodModeAtSpawnEnabled(),
                    ForgottenTempleMod::setGodModeAtSpawn,
                    "The spawn area is safe: players there take no damage of any kind and cannot hurt other players.",
                    "The spawn area is not safe: player damage there follows /ft world godmode, pvp and falldamage."),
            new Toggle("SpawnNpcs", Section.SPAWN, "npcs",
                    "NPCs cannot be damaged by players",
                    "ProtectNPCsAtSpawn", plugin -> plugin.isProtectNPCsAtSpawn(),
                    ForgottenTempleMod::setProtectNPCsAtSpawn,
                    "Spawn area NPCs are protected: players cannot damage NPCs standing in the spawn area.",
                    "Spawn area NPCs follow /ft npcs damage and the /ft protect NPC options."),
            new Toggle("Pvp", Section.WORLD, "pvp",
                    "PvP (whole temple)",
                    "DisablePvP", plugin -> !plugin.isPvPDisabled(),
                    (plugin, on) -> plugin.setDisablePvP(!on),
                    "PvP is on in the temple (in the spawn area only with /ft spawn safe off).",
                    "PvP is off in the temple."),
            new Toggle("FallDamage", Section.WORLD, "falldamage",
                    "Fall damage (whole temple)",
                    "DisableFallDamage", plugin -> !plugin.isFallDamageDisabled(),
                    (plugin, on) -> plugin.setDisableFallDamage(!on),
                    "Fall damage is on in the temple (in the spawn area only with /ft spawn safe off).",
                    "Fall damage is off in the temple."),
            new Toggle("ItemLoss", Section.WORLD, "itemloss",
                    "Item loss on death",
                    "ItemLoss", plugin -> plugin.isItemLossEnabled(),
                    ForgottenTempleMod::setItemLoss,
                    "Item loss is on: players drop their items when they die.",
                    "Item loss is off: players keep their items when they die."),
            new Toggle("GodMode", Section.WORLD, "godmode",
                    "Player invulnerability (whole temple)",
                    "GodMode", plugin -> plugin.isGodModeEnabled(),
                    ForgottenTempleMod::setGodMode,
                    "God mode is on: players in the temple cannot be damaged.",
                    "God mode is off: players can be damaged (in the spawn area only with /ft spawn safe off)."),
            new Toggle("Closed", Section.WORLD, "closed",
                    "Temple closed",
                    "WorldClosed", plugin -> plugin.isWorldClosed(),
                    ForgottenTempleMod::setWorldClosed,
                    "The temple is closed: players cannot enter.",
                    "The temple is open: players can enter."),
            new Toggle("NpcDamage", Section.NPCS, "damage",
                    "NPC damage (whole temple)",
                    "NPCDamageable", plugin -> plugin.isNPCDamageable(),
                    ForgottenTempleMod::setNPCDamageable,
                    "NPC damage is on: NPCs can be hurt, except the groups protected by /ft protect "
                            + "templenpcs, wildlife and hostiles, and NPCs in the spawn area while /ft spawn npcs is on.",
                    "NPC damage is off: NPCs in the temple cannot be hurt."),
            new Toggle("Mobs", Section.NPCS, "mobs",
                    "Mob spawning",
                    "DisableMobs", plugin -> !plugin.isMobsDisabled(),
                    (plugin, on) -> plugin.setDisableMobs(!on),
                    "Mob spawning is on in the temple.",
                    "Mob spawning is off in the temple."),
            new Toggle("FreezeNpcs", Section.NPCS, "freeze",
                    "Freeze NPC movement",
                    "FreezeNPCs", plugin -> plugin.isNPCsFrozen(),
                    ForgottenTempleMod::setFreezeNPCs,
                    "NPCs are frozen: all NPC movement stopped.",
                    "NPCs are not frozen: NPCs can move."),
            // The label names exactly what the flag controls; recorded memories stay
            // a single shared pool for the server.
            new Toggle("Phasing", Section.PHASING, "lab",
                    "Goblin Lab per player",
                    "Phasing", plugin -> plugin.isPhasing(),
                    ForgottenTempleMod::setPhasing,
                    "Phasing is on: every player sees and uses their own Goblin Lab stations. "
                            + "Recorded memories stay one shared pool for the server, as in vanilla.",
                    "Phasing is off: the Goblin Lab is shared again."),
            new Toggle("MerchantStock", Section.PHASING, "merchant",
                    "Merchant stock per player",
                    "PerPlayerMerchantStock", plugin -> plugin.isPerPlayerMerchantStock(),
                    ForgottenTempleMod::setPerPlayerMerchantStock,
                    "Merchant stock is per player: each player gets their own stock at the temple merchant.",
                    "Merchant stock is shared again (vanilla).")
    );

    /** One choice: the UI/report label, the command argument and the stored value. */
    public record Choice(String label, String argument, String stored) {}

    /**
     * One multi-choice setting (command: /ft &lt;command&gt; &lt;argument&gt;,
     * one argument per choice). Choices map a human argument to the stored config string;
     * {@code current} reads back the stored string.
     */
    public record Select(String id, Section section, String label, String command,
                         String configKey, List<Choice> choices,
                         Function<ForgottenTempleMod, String> current) {

        /** The concrete command for one choice. */
        public String commandLine(String argument) {
            // Select commands skip the section group: the Time select with argument night gives
            // "ft time night", not "ft world time night".
            return "ft " + command + " " + argument;
        }

        /** Command argument of the current stored value, or the raw value when no choice matches. */
        public String selected(ForgottenTempleMod plugin) {
            // Reads the mod's stored string and translates it back to an argument; for example, a
            // stored "6:00" for Time yields "morning".
            return choiceFor(current.apply(plugin));
        }

        /** True when the argument is one of this select's own choice arguments (case-sensitive). */
        public boolean isChoice(String argument) {
            // An exact, case-sensitive match against arguments only, so "Night" or a stored value
            // such as "Zone1_Rain" is not a choice.
            for (Choice choice : choices) {
                if (choice.argument().equals(argument)) return true;
            }
            return false;
        }

        /** The choice argument matching a stored value (case-insensitive), falling back to the
         * raw value for anything the select does not know; null counts as empty. */
        public String choiceFor(String value) {
            // null becomes the empty string, which both catalog selects store for their "none"
            // choice, so a missing value reads as "none".
            String normalized = value == null ? "" : value;
            for (Choice choice : choices) {
                // The first choice in list order whose stored value matches wins, compared
                // ignoring case, so a stored "NIGHT" returns "night".
                if (choice.stored().equalsIgnoreCase(normalized)) return choice.argument();
            }
            // Unknown values pass through unchanged, so a stored "Zone2_Sand" for Weather is
            // reported as "Zone2_Sand".
            return normalized;
        }
    }

    /**
     * Arguments and stored strings differ where the config holds a clock time or weather id:
     * Time's morning stores "6:00", Weather's fog stores "Zone1_Foggy_Light", and both selects map
     * "none" to the empty string. Both current functions read the stored string from the mod, and
     * choiceFor maps it back to the argument.
     */
    public static final List<Select> SELECTS = List.of(
            new Select("Time", Section.WORLD, "Frozen time", "time", "FreezeTime",
                    List.of(
                            new Choice("Instance default (08:00)", "instance", "instance"),
                            new Choice("Night", "night", "night"),
                            new Choice("Day", "day", "day"),
                            new Choice("Morning", "morning", "6:00"),
                            new Choice("Evening", "evening", "18:00"),
                            new Choice("Not frozen", "none", "")),
                    ForgottenTempleMod::getFreezeTime),
            new Select("Weather", Section.WORLD, "Forced weather", "weather", "ForcedWeather",
                    List.of(
                            new Choice("Temple", "temple", "Forgotten_Temple"),
                            new Choice("Sunny", "sunny", "Zone1_Sunny"),
                            new Choice("Rain", "rain", "Zone1_Rain"),
                            new Choice("Storm", "storm", "Zone1_Storm"),
                            new Choice("Fog", "fog", "Zone1_Foggy_Light"),
                            new Choice("Snow", "snow", "Zone3_Snow"),
                            new Choice("Void", "void", "Void"),
                            new Choice("Blood moon", "bloodmoon", "Blood_Moon"),
                            new Choice("Dynamic", "none", "")),
                    ForgottenTempleMod::getForcedWeather));

    /** The command that re-applies the saved config. */
    public static final String RELOAD_COMMAND = "ft reload";

    /**
     * Holds only static catalog data and lookups, so it is never instantiated.
     */
    private TempleSettings() {}

    /** Looks up one toggle by id, so both commands share a single definition. */
    public static Toggle toggle(String id) {
        // A linear scan in catalog order with a case-sensitive id match, so "safespawn" or the
        // configKey "GodModeAtSpawn" finds nothing.
        for (Toggle toggle : TOGGLES) {
            // The first match wins; the ids in TOGGLES are all distinct.
            if (toggle.id().equals(id)) return toggle;
        }
        // Returns null for an unknown id, so callers must check before using the result.
        return null;
    }

    /** Looks up one select by id. */
    public static Select select(String id) {
        // The same case-sensitive id scan over SELECTS: "Time" finds the frozen-time select, and
        // "time" (its command word) does not.
        for (Select select : SELECTS) {
            if (select.id().equals(id)) return select;
        }
        // Returns null when no select has that id.
        return null;
    }

    /** Every toggle of one section, in catalog order. */
    public static List<Toggle> options(Section section) {
        // A new mutable list on every call, so callers may change it without touching the
        // immutable TOGGLES.
        List<Toggle> out = new ArrayList<>();
        for (Toggle toggle : TOGGLES) {
            // Enum constants are singletons, so identity comparison is exact; for example, WORLD
            // yields Pvp, FallDamage, ItemLoss, GodMode and Closed in that order.
            if (toggle.section() == section) out.add(toggle);
        }
        // Empty, never null, for a section without toggles.
        return out;
    }
}
