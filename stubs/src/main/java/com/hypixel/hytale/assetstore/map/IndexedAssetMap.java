/* Stand-in for the game server's API, not the server itself: assets of one type by key and by numeric index. */
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Filled by the launcher or a test; indexes follow registration order from 0, an unknown key has index Integer.MIN_VALUE. */
public class IndexedAssetMap<K, T> {
    private final Map<K, Integer> indexes = new HashMap<>();
    private final List<T> assets = new ArrayList<>();

    /** Adds the asset (or replaces the one under the same key, keeping its index); returns its index. */
    public synchronized int register(K key, T asset) {
        Integer index = indexes.get(key);
        if (index != null) {
            assets.set(index, asset);
            return index;
        }
        assets.add(asset);
        indexes.put(key, assets.size() - 1);
        return assets.size() - 1;
    }

    /** The asset under the key, or null. */
    public synchronized T getAsset(K key) {
        Integer index = indexes.get(key);
        return index == null ? null : assets.get(index);
    }

    /** The asset at the index, or null. */
    public synchronized T getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    public synchronized int getIndex(K key) {
        Integer index = indexes.get(key);
        return index == null ? Integer.MIN_VALUE : index;
    }
}
