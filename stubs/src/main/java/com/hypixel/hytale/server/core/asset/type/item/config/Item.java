/* Stand-in for the game server's API, not the server itself: an item asset (only what the plugin reads: its portal key). */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

public class Item {
    private static final IndexedAssetMap<String, Item> ASSET_MAP = new IndexedAssetMap<>();

    private final String id;
    private final PortalKey portalKey;

    /** @param portalKey what the item opens when it is a portal key, else null */
    public Item(String id, PortalKey portalKey) {
        this.id = id;
        this.portalKey = portalKey;
    }

    public static IndexedAssetMap<String, Item> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public PortalKey getPortalKey() {
        return portalKey;
    }
}
