/* Stand-in for the game server's API, not the server itself: a sound event asset (its numeric index is what packets carry). */
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

public class SoundEvent {
    private static final IndexedAssetMap<String, SoundEvent> ASSET_MAP = new IndexedAssetMap<>();

    private final String id;

    public SoundEvent(String id) {
        this.id = id;
    }

    /** Filled by the launcher or a test: {@code getAssetMap().register(id, new SoundEvent(id))}. */
    public static IndexedAssetMap<String, SoundEvent> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }
}
