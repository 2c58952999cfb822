/* Stand-in for the game server's API, not the server itself: an environment asset (its numeric index is stored per block column). */
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

public class Environment {
    private static final IndexedAssetMap<String, Environment> ASSET_MAP = new IndexedAssetMap<>();

    private final String id;

    public Environment(String id) {
        this.id = id;
    }

    /** Filled by the launcher or a test: {@code getAssetMap().register(id, new Environment(id))}. */
    public static IndexedAssetMap<String, Environment> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }
}
