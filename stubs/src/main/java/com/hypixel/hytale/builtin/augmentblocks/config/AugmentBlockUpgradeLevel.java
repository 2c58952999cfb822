/* Stand-in for the game server's API, not the server itself: one upgrade level of an augment block (its look, required tags and cost). */
package com.hypixel.hytale.builtin.augmentblocks.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public class AugmentBlockUpgradeLevel {
    private final String state;
    private final String replaceBlock;
    private final String[] requiredAugmentTags;
    private final MaterialQuantity[] cost;

    /**
     * @param state        block state shown from this level on, or null
     * @param replaceBlock block key that replaces the block at this level, or null
     */
    public AugmentBlockUpgradeLevel(String state, String replaceBlock, String[] requiredAugmentTags, MaterialQuantity[] cost) {
        this.state = state;
        this.replaceBlock = replaceBlock;
        this.requiredAugmentTags = requiredAugmentTags;
        this.cost = cost;
    }

    public String getState() {
        return state;
    }

    public String getReplaceBlock() {
        return replaceBlock;
    }

    public String[] getRequiredAugmentTags() {
        return requiredAugmentTags;
    }

    public MaterialQuantity[] getCost() {
        return cost;
    }
}
