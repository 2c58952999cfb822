/*
 * Answers yes/no protection questions for block breaking, block placing and entity position, keyed
 * on the world name and five volatile flags pushed in by updateConfig. A break check resolves a
 * block id from the BlockType, then applies the portal, teleporter, station and generic rules in
 * that order. Place and generic checks combine the whole-world flag with a rectangular spawn area
 * on x and z. Block ids match by exact id, namespace or path suffix, or base name ignoring case.
 */
package com.talnerex.forgottentemple.protection;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

/**
 * Centralized decision-maker for protection rules inside the temple.
 * No side effects, no ECS state, no client messaging: only boolean checks.
 */
public class TempleProtectionManager {

    public static final String BYPASS_PERMISSION = "forgottentemple.bypass";

    /**
     * Compared with equalsIgnoreCase against World.getName(), so any capitalisation of this name
     * counts as the temple world.
     */
    private static final String TEMPLE_WORLD_NAME = "ForgottenTemple";

    // Station blocks covered by the ProtectStations option.
    static final Set<String> STATION_BLOCK_TYPES = Set.of(
            "Bench_Abilities",
            "GoblinLab_Tinkering_Bench",
            // Goblin Lab generator: lab equipment, protected by the single Stations option like the rest.
            "GoblinLab_Generator",
            "GoblinLab_Tinkering_Bench_Recipeset_A",
            "GoblinLab_Tinkering_Bench_Recipeset_B",
            "GoblinLab_Tinkering_Bench_Recipeset_C",
            // Goblin Lab lab teleporters.
            "GoblinLab_Teleporter",
            // Goblin Lab fragment portal.
            "GoblinLab_Fragment_Portal",
            // Memory statue.
            "Bench_Memories");
    /**
     * Matched through matchesBlockId, so an id ending in ":Teleporter" counts.
     * GoblinLab_Teleporter does not, because its base name is the whole id; it is covered by the
     * station set instead.
     */
    static final Set<String> ELECTRUM_TELEPORTER_BLOCK_TYPES = Set.of("Teleporter");
    /**
     * Entry and exit portal ids are checked before the temple-world test, so they are the only
     * blocks protected outside the temple.
     */
    private static final String TEMPLE_PORTAL_ENTRY = "Forgotten_Temple_Portal_Enter";
    private static final String TEMPLE_PORTAL_EXIT = "Forgotten_Temple_Portal_Exit";

    // Temple spawn world (ForgottenTemple) bounds - protected zone
    private static final int LAND_MIN_X = 4881;
    /**
     * All four bounds are inclusive and only x and z are tested, so y never limits the area.
     * Example: x 5113, z 4902 is inside, and x 5114 is not.
     */
    private static final int LAND_MAX_X = 5113;
    private static final int LAND_MIN_Z = 4902;
    private static final int LAND_MAX_Z = 5086;

    // Updated through updateConfig() and read on every check.
    private volatile boolean protectWorld = true;
    private volatile boolean protectSpawn = true;
    private volatile boolean protectStations = true;
    private volatile boolean protectPortals = true;
    private volatile boolean allowBreakPortals = false;

    public void updateConfig(boolean protectWorld,
                             boolean protectSpawn,
                             boolean protectStations,
                             boolean protectPortals,
                             boolean allowBreakPortals) {
        this.protectWorld = protectWorld;
        this.protectSpawn = protectSpawn;
        this.protectStations = protectStations;
        this.protectPortals = protectPortals;
        this.allowBreakPortals = allowBreakPortals;
    }

    public boolean isTempleWorld(World world) {
        if (world == null) {
            return false;
        }
        return TEMPLE_WORLD_NAME.equalsIgnoreCase(world.getName());
    }

    public boolean shouldDenyBlockBreak(World world, int x, int y, int z, BlockType blockType) {
        boolean inTempleWorld = isTempleWorld(world);

        // Lore notes may always be broken in the temple.
        if (inTempleWorld && isLoreNote(blockType)) {
            // Checked before any id or flag rule, so a lore note stays breakable even with
            // protectWorld or protectSpawn on; outside the temple this exemption does not apply.
            return false;
        }

        String blockId = null;
        if (blockType != null) {
            // The default state key is preferred, with getId as the fallback. A null blockType
            // leaves blockId null, which skips the portal, teleporter and station rules.
            String baseKey = blockType.getDefaultStateKey();
            blockId = baseKey != null ? baseKey : blockType.getId();
        }
        return shouldProtectBlock(x, y, z, blockId, inTempleWorld);
    }

    /** Lore notes carry the "Lore_Note" asset tag. */
    private boolean isLoreNote(BlockType blockType) {
        if (blockType == null || blockType.getData() == null) {
            return false;
        }
        int tagIndex = AssetRegistry.getTagIndex("Lore_Note");
        // An index of Integer.MIN_VALUE never counts as a match, and the contains lookup is
        // skipped for it.
        return tagIndex != Integer.MIN_VALUE
                && blockType.getData().getExpandedTagIndexes().contains(tagIndex);
    }

    public boolean shouldDenyBlockPlace(World world, int x, int y, int z, UUID playerUuid) {
        boolean inTempleWorld = isTempleWorld(world);
        // protectWorld alone denies every placement in the temple, so the spawn-area test below
        // only decides when protectWorld is off; outside the temple placement is never denied.
        if (protectWorld && inTempleWorld) {
            return true;
        }
        if (protectSpawn && inTempleWorld && isInProtectedLandArea(x, z)) {
            return true;
        }
        return false;
    }

    private boolean shouldProtectBlock(int x, int y, int z, String blockId, boolean inTempleWorld) {
        if (blockId == null) {
            return shouldProtectGenericBlock(x, z, inTempleWorld);
        }

        if (matchesBlockId(blockId, TEMPLE_PORTAL_ENTRY) || matchesBlockId(blockId, TEMPLE_PORTAL_EXIT)) {
            // Example: outside the temple with allowBreakPortals off this returns true, and inside
            // the temple with protectPortals off it returns false; allowBreakPortals on wins over
            // both.
            if (allowBreakPortals) {
                return false;
            }
            if (inTempleWorld) {
                return protectPortals;
            }
            return true;
        }

        if (!inTempleWorld) {
            return false;
        }

        // The teleporter and station rules return their flag directly, skipping the spawn-area and
        // protectWorld checks. A station inside the spawn area with protectStations off is
        // breakable even while protectSpawn is on.
        if (matchesAnyBlockId(blockId, ELECTRUM_TELEPORTER_BLOCK_TYPES)) {
            return protectPortals;
        }
        if (matchesAnyBlockId(blockId, STATION_BLOCK_TYPES)) {
            return protectStations;
        }

        return shouldProtectGenericBlock(x, z, inTempleWorld);
    }

    private boolean shouldProtectGenericBlock(int x, int z, boolean inTempleWorld) {
        if (!inTempleWorld) {
            return false;
        }
        // With either flag on the block is denied, since protectWorld covers the spawn area too.
        if (protectSpawn && isInProtectedLandArea(x, z)) {
            return true;
        }
        if (protectWorld) {
            return true;
        }
        return false;
    }

    private boolean matchesBlockId(String actualId, String expectedId) {
        if (actualId == null || expectedId == null) {
            return false;
        }
        if (actualId.equals(expectedId)) {
            return true;
        }
        // Suffix matches are case-sensitive: "mod:Teleporter" and "a/b/Teleporter" both match
        // "Teleporter".
        if (actualId.endsWith(":" + expectedId)) {
            return true;
        }
        if (actualId.endsWith("/" + expectedId)) {
            return true;
        }
        // Compare on the base block name only, ignoring any namespace or path prefix,
        // case-insensitively.
        String actualBaseName = actualId;
        int colonIndex = actualId.lastIndexOf(':');
        int slashIndex = actualId.lastIndexOf('/');
        int separatorIndex = Math.max(colonIndex, slashIndex);
        // A trailing separator, as in "mod:", leaves the whole id as the base name. Example:
        // "Mod:TELEPORTER" fails the checks above, but its base name "TELEPORTER" matches
        // "Teleporter" ignoring case.
        if (separatorIndex >= 0 && separatorIndex < actualId.length() - 1) {
            actualBaseName = actualId.substring(separatorIndex + 1);
        }
        return actualBaseName.equalsIgnoreCase(expectedId);
    }

    private boolean matchesAnyBlockId(String actualId, Set<String> expectedIds) {
        if (actualId == null || expectedIds == null || expectedIds.isEmpty()) {
            return false;
        }
        for (String expectedId : expectedIds) {
            if (matchesBlockId(actualId, expectedId)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInProtectedLandArea(int x, int z) {
        return x >= LAND_MIN_X && x <= LAND_MAX_X
                && z >= LAND_MIN_Z && z <= LAND_MAX_Z;
    }

    public boolean isInProtectedLandArea(double x, double z) {
        // Flooring maps a coordinate to the block column holding it: x 4880.9 floors to 4880 and
        // is outside, and x -0.5 floors to -1 rather than truncating to 0.
        return isInProtectedLandArea((int) Math.floor(x), (int) Math.floor(z));
    }

    /** True when the entity's position lies in the spawn area. */
    public boolean isInProtectedLandArea(Store<EntityStore> store, Ref<EntityStore> ref) {
        // An entity without a transform is treated as outside the area, so the spawn veto never
        // applies to it.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return false;
        }
        return isInProtectedLandArea(transform.getPosition().x, transform.getPosition().z);
    }

    public boolean isProtectWorld() {
        return protectWorld;
    }

    public boolean isProtectSpawn() {
        return protectSpawn;
    }
}
