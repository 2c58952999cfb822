/*
 * Rewrites an older config JSON object in place to the current key set and returns a note for each
 * change. migrate first drops the legacy merchant key when ProtectMerchant is also set. It then
 * walks MERGES in order: each group's old keys are removed, and their values are folded into the
 * merged key through agreedValue unless that key is already set. Finally, each key in DROPPED is
 * removed along with its explanation. Warning notes mark the cases where a value was chosen for
 * the player instead of being carried over.
 */
package com.talnerex.forgottentemple;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates the keys of an older {@code config.json} to the current schema:
 * granular keys are merged into one key each, and removed keys are dropped
 * with a note.
 */
final class ConfigMigration {

    /** Merged keys the old granular keys collapse into. */
    static final String STATIONS = "ProtectStations";
    static final String PORTALS = "ProtectPortals";
    static final String BREAK_PORTALS = "AllowBreakPortals";
    static final String TEMPLE_NPCS = "ProtectTempleNPCs";
    /**
     * Also listed in the TEMPLE_NPCS group; migrate removes it first when ProtectMerchant is
     * present, so only the newer key's value is merged then.
     */
    static final String LEGACY_MERCHANT_KEY = "ProtectKlopMerchant";

    /**
     * A granular key group folded into one merged key. When the old keys disagree
     * the merged key takes {@code defaultValue} and a warning is noted.
     */
    private record Merge(String newKey, boolean defaultValue, List<String> oldKeys) {}

    /**
     * Each old key belongs to exactly one group, so no value is counted twice; defaultValue is
     * used only when a group's present values disagree or are not all booleans.
     */
    private static final List<Merge> MERGES = List.of(
            new Merge(STATIONS, true, List.of(
                    "ProtectLattice", "ProtectTeleporter", "ProtectFragmentPortal", "ProtectMemory")),
            new Merge(PORTALS, true, List.of(
                    "ProtectEntryPortal", "ProtectExitPortal", "ProtectElectrumTeleporter")),
            // Defaults off: portals stay unbreakable unless breaking them is allowed.
            new Merge(BREAK_PORTALS, false, List.of(
                    "AllowBreakEntryPortal", "AllowBreakExitPortal")),
            new Merge(TEMPLE_NPCS, true, List.of(
                    "ProtectMerchant", LEGACY_MERCHANT_KEY, "ProtectResidents")));

    /**
     * Removed keys whose loss changes behaviour, so say so rather than drop
     * them silently.
     */
    private static final List<Map.Entry<String, String>> DROPPED = List.of(
            Map.entry("DisablePvPAtSpawn", "/ft spawn safe now also refuses PvP in the spawn area"),
            Map.entry("DisableFallDamageAtSpawn", "/ft spawn safe now also refuses fall damage in the spawn area"),
            Map.entry("ProtectSeats", "seats follow /ft protect build and /ft spawn blocks"));

    /** A migration note. Warnings want the player's attention. */
    record Note(boolean warning, String message) {}

    private ConfigMigration() {}

    /** Mutates {@code json} to the current schema and returns what changed. */
    static List<Note> migrate(JsonObject json) {
        // Notes come back in processing order: the merges in MERGES order, then the dropped keys
        // in DROPPED order.
        List<Note> notes = new ArrayList<>();

        // Drop the legacy merchant key when the newer merchant key is present.
        if (json.has(LEGACY_MERCHANT_KEY) && json.has("ProtectMerchant")) {
            // Runs before the merges so a stale legacy value cannot clash with ProtectMerchant and
            // force the default; it is removed without a note.
            json.remove(LEGACY_MERCHANT_KEY);
        }

        for (Merge merge : MERGES) {
            // LinkedHashMap keeps the old keys in list order, so the notes name them in the same
            // order on every run.
            var old = new LinkedHashMap<String, JsonElement>();
            for (String key : merge.oldKeys()) {
                if (json.has(key)) {
                    old.put(key, json.remove(key));
                }
            }
            if (old.isEmpty()) {
                continue;
            }

            // The merged key already exists: keep it and drop the leftovers
            // rather than overwriting the player's choice.
            if (json.has(merge.newKey())) {
                notes.add(new Note(false, "Config: removed " + String.join(", ", old.keySet()) + "; "
                        + merge.newKey() + " is already set"));
                continue;
            }

            // Example: ProtectLattice=true and ProtectMemory=true give ProtectStations=true;
            // ProtectEntryPortal=true with ProtectExitPortal=false gives null, so ProtectPortals
            // falls back to true and a warning is noted.
            Boolean agreed = agreedValue(old.values());
            if (agreed != null) {
                json.add(merge.newKey(), new JsonPrimitive(agreed));
                notes.add(new Note(false, "Config: merged " + String.join(", ", old.keySet())
                        + " into " + merge.newKey() + " = " + agreed));
            } else {
                json.add(merge.newKey(), new JsonPrimitive(merge.defaultValue()));
                notes.add(new Note(true, "Config: " + describe(old) + " disagree; " + merge.newKey()
                        + " set to its default " + merge.defaultValue()
                        + ". Change it with /ft or in config.json."));
            }
        }

        for (Map.Entry<String, String> dropped : DROPPED) {
            if (json.has(dropped.getKey())) {
                JsonElement value = json.remove(dropped.getKey());
                notes.add(new Note(false, "Config: removed " + dropped.getKey()
                        + " (was " + value + "); " + dropped.getValue()));
            }
        }
        return notes;
    }

    /**
     * The single boolean shared by every present value, or null when they
     * disagree or are not booleans.
     */
    private static Boolean agreedValue(Iterable<JsonElement> values) {
        // Holds the first boolean seen and returns null at the first mismatch or non-boolean, such
        // as a JSON null or the string "true"; empty input also yields null, which migrate never
        // passes because it skips empty groups.
        Boolean shared = null;
        for (JsonElement value : values) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                return null;
            }
            boolean current = value.getAsBoolean();
            if (shared == null) {
                shared = current;
            } else if (shared != current) {
                return null;
            }
        }
        return shared;
    }

    /**
     * Renders each old key with its JSON text, for example AllowBreakEntryPortal=true,
     * AllowBreakExitPortal=false, for the disagreement warning.
     */
    private static String describe(Map<String, JsonElement> old) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : old.entrySet()) {
            parts.add(entry.getKey() + "=" + entry.getValue());
        }
        return String.join(", ", parts);
    }
}
