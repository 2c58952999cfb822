/* Stand-in for the game server's API, not the server itself: fired, keyed by the asset class, after assets of that class were loaded. */
package com.hypixel.hytale.assetstore.event;

import java.util.Map;

/** Fire with {@code EventBus.get().dispatch(assetClass, event)}: only that class's listeners hear it. */
public class LoadedAssetsEvent<K, T> {
    private final Class<T> assetClass;
    private final Map<K, T> loadedAssets;

    public LoadedAssetsEvent(Class<T> assetClass, Map<K, T> loadedAssets) {
        this.assetClass = assetClass;
        this.loadedAssets = loadedAssets;
    }

    public Class<T> getAssetClass() {
        return assetClass;
    }

    public Map<K, T> getLoadedAssets() {
        return loadedAssets;
    }
}
