/* Stand-in for the game server's API, not the server itself: gameplay plugin config: the game flag whose level upgrades a portal type, and each level's bonus. */
package com.hypixel.hytale.builtin.portals.integrations;

public class PortalUpgradesConfig {
    private final String upgradeFlagKey;
    private final PortalUpgrade[] upgrades;

    /** {@code upgrades[i]} is granted at flag level i + 1. */
    public PortalUpgradesConfig(String upgradeFlagKey, PortalUpgrade... upgrades) {
        this.upgradeFlagKey = upgradeFlagKey;
        this.upgrades = upgrades.clone();
    }

    public String getUpgradeFlagKey() {
        return upgradeFlagKey;
    }

    /** The upgrade granted at that flag level, or null. */
    public PortalUpgrade getUpgrade(int level) {
        return level >= 1 && level <= upgrades.length ? upgrades[level - 1] : null;
    }

    /** What one upgrade level adds to portals of the type. */
    public static class PortalUpgrade {
        private final int extraTimeLimitSeconds;

        public PortalUpgrade(int extraTimeLimitSeconds) {
            this.extraTimeLimitSeconds = extraTimeLimitSeconds;
        }

        public int getExtraTimeLimitSeconds() {
            return extraTimeLimitSeconds;
        }
    }
}
