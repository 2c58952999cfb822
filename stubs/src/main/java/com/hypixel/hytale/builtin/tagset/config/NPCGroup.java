/* Stand-in for the game server's API, not the server itself: an NPC group asset (e.g. "Passive"), naming the roles it holds. */
package com.hypixel.hytale.builtin.tagset.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

import java.util.Set;

public class NPCGroup {

    private static final IndexedAssetMap<String, NPCGroup> ASSET_MAP = new IndexedAssetMap<>();

    private final String id;
    private final Set<String> roles;

    public NPCGroup(String id, Set<String> roles) {
        this.id = id;
        this.roles = Set.copyOf(roles);
    }

    public String getId() {
        return id;
    }

    /** The names of the roles in this group. */
    public Set<String> getRoles() {
        return roles;
    }

    /** The registry of all NPC groups, filled by the launcher or a test. */
    public static IndexedAssetMap<String, NPCGroup> getAssetMap() {
        return ASSET_MAP;
    }
}
