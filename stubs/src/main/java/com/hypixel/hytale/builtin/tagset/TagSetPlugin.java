/* Stand-in for the game server's API, not the server itself: resolves tag sets (NPC groups) into the sets of role indices they hold. */
package com.hypixel.hytale.builtin.tagset;

import com.hypixel.hytale.builtin.tagset.config.NPCGroup;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public final class TagSetPlugin {

    private static final TagSetLookup NPC_GROUPS = new TagSetLookup();

    private TagSetPlugin() {}

    /** The member sets of the NPC groups. */
    public static TagSetLookup get(Class<NPCGroup> type) {
        return NPC_GROUPS;
    }

    /** Member sets by tag set index. */
    public static final class TagSetLookup {

        private TagSetLookup() {}

        /** The role indices of the group at {@code index}, or null when there is no such group. */
        public IntSet getSet(int index) {
            NPCGroup group = NPCGroup.getAssetMap().getAsset(index);
            if (group == null) return null;
            IntSet members = new IntOpenHashSet();
            for (String role : group.getRoles()) members.add(NPCPlugin.get().getRoleIndex(role));
            return members;
        }
    }
}
