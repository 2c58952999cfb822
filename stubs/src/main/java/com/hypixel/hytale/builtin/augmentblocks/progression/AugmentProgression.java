/* Stand-in for the game server's API, not the server itself: augment block progression levels, kept in the universe game flags. */
package com.hypixel.hytale.builtin.augmentblocks.progression;

import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.server.core.universe.world.World;

/** Reads and raises the same store as {@link GameFlagsResource}. */
public final class AugmentProgression {
    private AugmentProgression() {
    }

    public static int getLevel(String key) {
        return GameFlagsResource.get().getLevel(key);
    }

    /** Raises the progression key to {@code level} (never lowers it) and saves the flags. */
    public static void raise(String key, int level) {
        GameFlagsResource.get().raise(key, level);
        GameFlagsResource.flush();
    }

    /** Whether upgrades made in the world count for the progression: only played instance copies do. */
    public static boolean participates(World world) {
        return InstanceWorldConfig.get(world.getWorldConfig()) != null;
    }
}
