/* Stand-in for the game server's API, not the server itself: an NPC's role, its name and index, invulnerability and current interaction target. */
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

public class Role {

    private final String roleName;
    private final int roleIndex;
    private final boolean invulnerable;
    private volatile Ref<EntityStore> interactionTarget;

    public Role(String roleName, boolean invulnerable) {
        this.roleName = roleName;
        this.roleIndex = NPCPlugin.get().getRoleIndex(roleName);
        this.invulnerable = invulnerable;
    }

    public String getRoleName() {
        return roleName;
    }

    /** The role's index, as NPC group member sets hold it. */
    public int getRoleIndex() {
        return roleIndex;
    }

    /** Whether the role asks for its NPC to be invulnerable. */
    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** The player entity the NPC is interacting with, or null when none. */
    public Ref<EntityStore> getInteractionTarget() {
        return interactionTarget;
    }

    /** Set when a player starts interacting with the NPC, cleared (null) when that ends. */
    public void setInteractionTarget(Ref<EntityStore> target) {
        this.interactionTarget = target;
    }
}
