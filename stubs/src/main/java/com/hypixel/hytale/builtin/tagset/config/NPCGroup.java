/* Stand-in for the game server's API, not the server itself: an NPC group asset (e.g. "Passive"), naming the roles it holds. */
package com.hypixel.hytale.builtin.tagset.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NPCGroup {

    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;
    private final Set<String> roles;

    public NPCGroup(String id, Set<String> roles) {
        this.id = id;
        this.roles = Set.copyOf(roles);
    }

    public String getId() {
        return id;
    }

    /** The names of the roles in this group. */
    public Set<String> getRoles() {
        return roles;
    }

    /** The registry of all NPC groups, filled by the launcher or a test. */
    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    /** NPC groups by index (registration order from 0) and by id. */
    public static final class AssetMap {
        private final List<NPCGroup> byIndex = new ArrayList<>();
        private final Map<String, Integer> indexById = new HashMap<>();

        /** Adds a group (replacing the one with the same id, keeping its index); returns its index. */
        public synchronized int register(NPCGroup group) {
            Integer index = indexById.get(group.getId());
            if (index != null) {
                byIndex.set(index, group);
                return index;
            }
            byIndex.add(group);
            indexById.put(group.getId(), byIndex.size() - 1);
            return byIndex.size() - 1;
        }

        /** The index of the group {@code id}, or {@link Integer#MIN_VALUE} when there is none. */
        public synchronized int getIndex(String id) {
            Integer index = indexById.get(id);
            return index == null ? Integer.MIN_VALUE : index;
        }

        /** The group at that index, or null. */
        public synchronized NPCGroup getAsset(int index) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
        }
    }
}
