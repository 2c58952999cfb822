/* Stand-in for the game server's API, not the server itself: the index of asset tag names. */
package com.hypixel.hytale.assetstore;

import java.util.HashMap;
import java.util.Map;

/** Tags get indexes in the order first seen; an unknown tag has index Integer.MIN_VALUE. */
public final class AssetRegistry {
    private static final Map<String, Integer> TAGS = new HashMap<>();

    private AssetRegistry() {
    }

    public static synchronized int getTagIndex(String tag) {
        Integer index = TAGS.get(tag);
        return index == null ? Integer.MIN_VALUE : index;
    }

    /** The tag's index, giving it the next free one if it has none yet. */
    public static synchronized int getOrCreateTagIndex(String tag) {
        return TAGS.computeIfAbsent(tag, t -> TAGS.size());
    }
}
