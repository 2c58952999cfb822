/* Stand-in for the game server's API, not the server itself: builds one NPC core component from its entry in an NPC definition. */
package com.hypixel.hytale.server.npc.asset.builder;

import com.google.gson.JsonElement;

/** Configured once from the definition by {@link #readConfig}, then {@link #build} makes the component. */
public abstract class Builder<T> {

    /**
     * Reads this component's fields from its entry in the NPC definition.
     *
     * @throws IllegalStateException when a required field is missing or malformed
     */
    public abstract void readConfig(JsonElement data);

    /** The component, as configured. */
    public abstract T build();
}
