/* Stand-in for the game server's API, not the server itself: a bench a recipe must be crafted at, with the tags and tier it needs. */
package com.hypixel.hytale.protocol;

public class BenchRequirement {
    public BenchType type;
    public String id;
    public String[] requiredAugmentTags;
    public int requiredTierLevel;

    public BenchRequirement(BenchType type, String id, String[] requiredAugmentTags, int requiredTierLevel) {
        this.type = type;
        this.id = id;
        this.requiredAugmentTags = requiredAugmentTags;
        this.requiredTierLevel = requiredTierLevel;
    }
}
