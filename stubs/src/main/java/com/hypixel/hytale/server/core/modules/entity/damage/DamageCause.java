/* Stand-in for the game server's API, not the server itself: a damage cause asset (e.g. "Fall"), kept in an indexed registry. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DamageCause {
    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;

    public DamageCause(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The registry of all damage causes, filled by the launcher or a test. */
    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    @Override
    public String toString() {
        return "DamageCause[" + id + "]";
    }

    /** Damage causes by index and by id. */
    public static final class AssetMap {
        private final List<DamageCause> byIndex = new ArrayList<>();
        private final Map<String, Integer> indexById = new HashMap<>();

        /** Adds a cause (replacing the one with the same id, keeping its index); returns its index. */
        public synchronized int register(DamageCause cause) {
            Integer index = indexById.get(cause.getId());
            if (index != null) {
                byIndex.set(index, cause);
                return index;
            }
            byIndex.add(cause);
            indexById.put(cause.getId(), byIndex.size() - 1);
            return byIndex.size() - 1;
        }

        /** The cause at that index, or null. */
        public synchronized DamageCause getAsset(int index) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
        }
    }
}
