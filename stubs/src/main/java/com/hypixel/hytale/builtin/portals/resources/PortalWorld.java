/* Stand-in for the game server's API, not the server itself: per-world resource of a portal world: its type, time limit and closing time. */
package com.hypixel.hytale.builtin.portals.resources;

import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.builtin.portals.integrations.PortalUpgradesConfig;
import com.hypixel.hytale.builtin.portals.integrations.PortalWorldConfig;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Empty ({@link #exists()} false) in every world until {@link #setup} makes it a portal world. */
public class PortalWorld implements com.hypixel.hytale.component.Resource<EntityStore> {
    private static final ResourceType<EntityStore, PortalWorld> TYPE =
            EntityStore.REGISTRY.registerResource(PortalWorld.class, PortalWorld::new);

    private volatile PortalType portalType;
    private volatile int timeLimitSeconds;
    private volatile long closesAtNanos;

    public static ResourceType<EntityStore, PortalWorld> getResourceType() {
        return TYPE;
    }

    /**
     * Opens {@code world} as a portal world with {@code key}: records the key in the world config
     * and starts the clock at the key's time limit plus the upgrade its type grants at the current
     * level of the type's upgrade game flag.
     */
    public static PortalWorld setup(World world, PortalKey key) {
        world.getWorldConfig().getPluginConfig().put(PortalWorldConfig.class, new PortalWorldConfig(key));
        PortalWorld portal = world.getEntityStore().getStore().getResource(TYPE);
        PortalType type = key.getPortalType();
        GameplayConfig gameplay = type == null ? null : type.getGameplayConfig();
        PortalUpgradesConfig upgrades = gameplay == null ? null : gameplay.getPluginConfig().get(PortalUpgradesConfig.class);
        PortalUpgradesConfig.PortalUpgrade upgrade = upgrades == null ? null
                : upgrades.getUpgrade(GameFlagsResource.get().getLevel(upgrades.getUpgradeFlagKey()));
        portal.portalType = type;
        portal.timeLimitSeconds = key.getTimeLimitSeconds() + (upgrade == null ? 0 : upgrade.getExtraTimeLimitSeconds());
        portal.closesAtNanos = System.nanoTime() + (long) (portal.timeLimitSeconds * 1e9);
        return portal;
    }

    public boolean exists() {
        return portalType != null;
    }

    public boolean hasTimeLimit() {
        return timeLimitSeconds > 0;
    }

    public PortalType getPortalType() {
        return portalType;
    }

    /** The time limit the world was opened with, in seconds (changed only by setRemainingSeconds with updateTimeLimit). */
    public int getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    /** Seconds until the world closes, never below 0. */
    public double getRemainingSeconds(World world) {
        return Math.max(0.0, (closesAtNanos - System.nanoTime()) / 1e9);
    }

    /** Sets the time left in the world's portal; with {@code updateTimeLimit} the limit moves by the same amount. */
    public static void setRemainingSeconds(World world, double seconds, boolean updateTimeLimit) {
        PortalWorld portal = world.getEntityStore().getStore().getResource(TYPE);
        double change = seconds - portal.getRemainingSeconds(world);
        portal.closesAtNanos = System.nanoTime() + (long) (seconds * 1e9);
        if (updateTimeLimit) portal.timeLimitSeconds += (int) Math.round(change);
    }
}
