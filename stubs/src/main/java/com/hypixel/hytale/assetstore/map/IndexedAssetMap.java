/* Stand-in for the game server's API, not the server itself: assets of one type by string key and by index. */
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Filled by the launcher or a test; indexes follow registration order, an unknown key has index Integer.MIN_VALUE. */
public class IndexedAssetMap<T> {
    private final Map<String, Integer> indexes = new HashMap<>();
    private final List<T> assets = new ArrayList<>();

    /** Adds the asset, or replaces the one under the key keeping its index; returns the index. */
    public synchronized int register(String key, T asset) {
        Integer index = indexes.get(key);
        if (index != null) {
            assets.set(index, asset);
            return index;
        }
        assets.add(asset);
        indexes.put(key, assets.size() - 1);
        return assets.size() - 1;
    }

    public synchronized T getAsset(String key) {
        Integer index = indexes.get(key);
        return index == null ? null : assets.get(index);
    }

    public synchronized int getIndex(String key) {
        return indexes.getOrDefault(key, Integer.MIN_VALUE);
    }
}
