/* Stand-in for the game server's API, not the server itself: a portal type asset: base time limit and the gameplay config of its worlds. */
package com.hypixel.hytale.server.core.asset.type.portalworld;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;

public class PortalType {
    private static final IndexedAssetMap<String, PortalType> ASSET_MAP = new IndexedAssetMap<>();

    private final String id;
    private final int timeLimitSeconds;
    private final String gameplayConfig;

    public PortalType(String id, int timeLimitSeconds, String gameplayConfig) {
        this.id = id;
        this.timeLimitSeconds = timeLimitSeconds;
        this.gameplayConfig = gameplayConfig;
    }

    public static IndexedAssetMap<String, PortalType> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public int getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    /** The registered gameplay config the type names, or null. */
    public GameplayConfig getGameplayConfig() {
        return GameplayConfig.get(gameplayConfig);
    }
}
