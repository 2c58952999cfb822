/*
 * Turns a recipe's declared tags and tier, plus a player's levels, into a verdict, a refusal
 * message, a tier or an unlock level. Player levels come in as a ToIntFunction so callers can pass
 * Phasing.level. The only outside call is Phasing.isPhasedKey, which decides which recipe tags
 * count. check tests power, then the first unrestored recipe set, then tier. message turns the
 * resulting verdict into text, and missingSet supplies the set name.
 */
package com.talnerex.forgottentemple.phasing;

import java.util.Locale;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure crafting-gate verdicts over the {@link Phasing} seam and a recipe's declared requirements.
 */
final class CraftRules {

    private CraftRules() {}

    /** Outcome of comparing a recipe's requirements with this player's progress. */
    enum Verdict {
        ALLOW,
        /** requires goblin_lab_power, which the player lacks. */
        NEEDS_POWER,
        /** requires a phased recipe set the player has not restored. */
        NEEDS_RECIPE_SET,
        /** the player's Goblin bench is below the recipe's required tier. */
        NEEDS_TIER,
    }

    /** The gate's decision: power first, then recipe sets, then tier. */
    @Nonnull
    static Verdict check(
            @Nullable String[] requiredTags,
            int requiredTier,
            int playerTier,
            @Nonnull ToIntFunction<String> playerLevel) {
        // Null tags skip straight to the tier comparison.
        if (requiredTags != null) {
            for (String tag : requiredTags) {
                // Power needs level 1 or more. Testing it first means a recipe needing both power
                // and a set reports power.
                if ("goblin_lab_power".equals(tag) && playerLevel.applyAsInt(tag) < 1) {
                    return Verdict.NEEDS_POWER;
                }
            }
            if (CraftRules.missingSet(requiredTags, playerLevel) != null) {
                return Verdict.NEEDS_RECIPE_SET;
            }
        }
        // With requiredTier 3 and playerTier 2, the result is NEEDS_TIER. A playerTier of
        // MAX_VALUE can never trigger it.
        return requiredTier > playerTier ? Verdict.NEEDS_TIER : Verdict.ALLOW;
    }

    /** The player's effective tier on a Goblin bench, never below 1. */
    static int playerTier(int playerLevel, int craftOffset, int craftMaxLevel) {
        // The floor of 1 means any level at or below offset + max gives tier 1.
        return Math.max(1, playerLevel - craftOffset - craftMaxLevel + 1);
    }

    /** Inverse of {@link #playerTier}: the player level that reaches {@code tier} on a bench with this offset/max. */
    static int levelForTier(int tier, int craftOffset, int craftMaxLevel) {
        // For tier 2, offset 2 and max 2, this gives 2 + 2 + 2 - 1 = 5, and playerTier(5, 2, 2)
        // returns 2. The round trip holds for tiers of 1 or more.
        return craftOffset + craftMaxLevel + tier - 1;
    }

    /** {@code goblin_lab_recipe_a} -> {@code A}; other tags are returned unchanged. */
    @Nonnull
    static String setName(@Nonnull String tag) {
        String prefix = "goblin_lab_recipe_";
        // Only a single-character suffix is converted: "goblin_lab_recipe_a" becomes "A", while
        // "goblin_lab_recipe_ab" is returned unchanged.
        return tag.startsWith(prefix) && tag.length() == prefix.length() + 1
                ? tag.substring(prefix.length()).toUpperCase(Locale.ROOT)
                : tag;
    }

    /**
     * The first phased tag (other than {@code goblin_lab_power}) the player has not restored, or
     * {@code null} when there is none.
     */
    @Nullable
    static String missingSet(
            @Nullable String[] requiredTags, @Nonnull ToIntFunction<String> playerLevel) {
        if (requiredTags == null) return null;
        for (String tag : requiredTags) {
            // Null tags, the power tag and tags that Phasing does not treat as phased are never
            // reported as missing.
            if (tag == null
                    || "goblin_lab_power".equals(tag)
                    || !Phasing.isPhasedKey(tag)) continue;
            // A phased tag counts as restored at level 1 or more.
            if (playerLevel.applyAsInt(tag) < 1) return tag;
        }
        return null;
    }

    /** The single player-facing refusal text (empty for ALLOW). */
    @Nonnull
    static String message(
            @Nonnull Verdict verdict, @Nullable String missingSet, int requiredTier) {
        return switch (verdict) {
            case ALLOW -> "";
            case NEEDS_POWER -> "Power your own generator first to craft this.";
            case NEEDS_RECIPE_SET ->
                    "You have not repaired recipe set "
                            + (missingSet == null ? "" : setName(missingSet) + " ")
                            + "yet. Repair it to craft this.";
            case NEEDS_TIER -> "Your Goblin bench is below tier " + requiredTier + " for this recipe.";
        };
    }

    /**
     * The level to set when unlocking {@code key}: {@code maxLevel} for {@code goblin_lab_power} or a
     * phased {@code goblin_lab_recipe_} key below its max, otherwise {@code -1} (no change).
     */
    static int unlockLevel(@Nullable String key, int currentLevel, int maxLevel) {
        // Examples: power at level 0 with max 1 returns 1, and the same key already at 1 returns
        // -1. A max of 0 or less always returns -1.
        if (key == null
                || maxLevel <= 0
                || currentLevel >= maxLevel
                || !("goblin_lab_power".equals(key)
                        || (key.startsWith("goblin_lab_recipe_") && Phasing.isPhasedKey(key)))) {
            return -1;
        }
        return maxLevel;
    }
}
