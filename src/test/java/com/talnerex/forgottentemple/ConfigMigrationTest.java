/*
 * Tests ConfigMigration: old granular keys fold into the merged keys with a note each, and the
 * rules behind it (disagreeing values, an already set merged key, the legacy merchant key, the
 * dropped keys).
 */
package com.talnerex.forgottentemple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigMigrationTest {

    /**
     * Parses the test text into a JsonObject; every fixture here is a single JSON object, so
     * migrate can change it in place.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void oldKeysAreMergedWithANoteEach() {
        // Both station keys are false and agree, the lone AllowBreakEntryPortal key has nothing to
        // disagree with, and DisablePvP is not an old key, so it passes through untouched.
        JsonObject config = json("{\"ProtectLattice\": false, \"ProtectMemory\": false,"
                + " \"AllowBreakEntryPortal\": true, \"DisablePvP\": true}");

        List<ConfigMigration.Note> notes = ConfigMigration.migrate(config);

        // Gson compares JsonObject members as a map, so key order does not matter here, only the
        // keys and their values.
        assertEquals(json("{\"DisablePvP\": true, \"ProtectStations\": false, \"AllowBreakPortals\": true}"), config);
        // One note per merged key (stations, then portals); DisablePvP produces none.
        assertEquals(2, notes.size());
        assertEquals("Config: merged ProtectLattice, ProtectMemory into ProtectStations = false", notes.get(0).message());
        assertFalse(notes.get(0).warning());
    }

    @Test
    void disagreeingOrNonBooleanValuesTakeTheDefaultWithAWarning() {
        // Entry true against exit false is a disagreement, and the string "true" is not a boolean,
        // so both merged keys fall back to their defaults.
        JsonObject config = json("{\"AllowBreakEntryPortal\": true, \"AllowBreakExitPortal\": false,"
                + " \"ProtectEntryPortal\": \"true\"}");

        List<ConfigMigration.Note> notes = ConfigMigration.migrate(config);

        assertEquals(json("{\"ProtectPortals\": true, \"AllowBreakPortals\": false}"), config);
        // Every fallback to a default is reported as a warning, not as information.
        assertTrue(notes.stream().allMatch(ConfigMigration.Note::warning));
        // Index 1 is the AllowBreakPortals note, so the ProtectPortals note comes before it.
        assertEquals("Config: AllowBreakEntryPortal=true, AllowBreakExitPortal=false disagree;"
                + " AllowBreakPortals set to its default false. Change it with /ft or in config.json.",
                notes.get(1).message());
    }

    @Test
    void aSetMergedKeyIsKeptAndTheLegacyMerchantKeyYieldsToTheNewerOne() {
        // ProtectStations is already present, so ProtectTeleporter is dropped rather than merged;
        // ProtectMerchant false and the legacy ProtectKlopMerchant true would disagree.
        JsonObject config = json("{\"ProtectStations\": false, \"ProtectTeleporter\": true,"
                + " \"ProtectMerchant\": false, \"ProtectKlopMerchant\": true}");

        List<ConfigMigration.Note> notes = ConfigMigration.migrate(config);

        // The legacy key would have disagreed with ProtectMerchant; it goes without a note.
        assertEquals(json("{\"ProtectStations\": false, \"ProtectTempleNPCs\": false}"), config);
        // The note for the dropped key names the merged key that blocked it.
        assertEquals("Config: removed ProtectTeleporter; ProtectStations is already set", notes.get(0).message());
        assertEquals("Config: merged ProtectMerchant into ProtectTempleNPCs = false", notes.get(1).message());
    }

    @Test
    void droppedKeysAreRemovedWithTheirExplanation() {
        // Neither key has a merged successor; both are simply deleted.
        JsonObject config = json("{\"ProtectSeats\": true, \"DisablePvPAtSpawn\": false}");

        List<ConfigMigration.Note> notes = ConfigMigration.migrate(config);

        assertEquals(new JsonObject(), config);
        // The DisablePvPAtSpawn note comes first although ProtectSeats comes first in the JSON, so
        // the order of the notes follows the migration, not the file.
        assertEquals(List.of(
                new ConfigMigration.Note(false, "Config: removed DisablePvPAtSpawn (was false);"
                        + " /ft spawn safe now also refuses PvP in the spawn area"),
                new ConfigMigration.Note(false, "Config: removed ProtectSeats (was true);"
                        + " seats follow /ft protect build and /ft spawn blocks")), notes);
        // Running migrate again on the migrated config gives no notes, so a second start does not
        // log the migration again.
        assertTrue(ConfigMigration.migrate(config).isEmpty());
    }
}
