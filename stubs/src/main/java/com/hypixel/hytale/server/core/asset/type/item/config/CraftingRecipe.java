/* Stand-in for the game server's API, not the server itself: a crafting recipe (only its id and bench requirements). */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.protocol.BenchRequirement;

public class CraftingRecipe {
    private final String id;
    private final BenchRequirement[] benchRequirement;

    public CraftingRecipe(String id, BenchRequirement... benchRequirement) {
        this.id = id;
        this.benchRequirement = benchRequirement;
    }

    public String getId() {
        return id;
    }

    /** The benches the recipe can be crafted at; empty when it needs none. */
    public BenchRequirement[] getBenchRequirement() {
        return benchRequirement;
    }
}
