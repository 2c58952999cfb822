/* Stand-in for the game server's API, not the server itself: a damage cause asset (e.g. "Fall"), kept in an indexed registry. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

public class DamageCause {
    private static final IndexedAssetMap<String, DamageCause> ASSET_MAP = new IndexedAssetMap<>();

    private final String id;

    public DamageCause(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The registry of all damage causes, filled by the launcher or a test. */
    public static IndexedAssetMap<String, DamageCause> getAssetMap() {
        return ASSET_MAP;
    }

    @Override
    public String toString() {
        return "DamageCause[" + id + "]";
    }
}
