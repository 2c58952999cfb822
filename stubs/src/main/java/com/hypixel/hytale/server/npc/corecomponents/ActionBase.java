/* Stand-in for the game server's API, not the server itself: an NPC action, run by a role for the NPC entity that holds it. */
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public abstract class ActionBase {

    /**
     * Runs the action for the NPC {@code ref} whose role is {@code role}, on the world thread.
     *
     * @return true when the action did its work
     */
    public abstract boolean execute(Ref<EntityStore> ref, Role role, Store<EntityStore> store);
}
