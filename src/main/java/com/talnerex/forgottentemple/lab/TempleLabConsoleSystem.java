/*
 * Once per second in the temple world, and only while Phasing.isActive is false, reads the lab
 * level for goblin_breach_duration. It then lifts the AugmentProgression level for the same key up
 * to that value. It keeps running while the world is paused.
 */
package com.talnerex.forgottentemple.lab;

import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgression;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.talnerex.forgottentemple.phasing.Phasing;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Raises the universe game flag from the Goblin Lab's breach duration level.
 *
 * <p>Runs in the temple world while phasing is not active, also when the world is paused. The flag
 * is only ever raised to the lab's level, never lowered.</p>
 */
public final class TempleLabConsoleSystem extends DelayedSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {

    /** Tick interval in seconds. */
    private static final float INTERVAL_SECONDS = 1.0f;

    private final HytaleLogger logger;

    /** Latched off if the augment or game flag API is unsupported. */
    private volatile boolean disabled;

    public TempleLabConsoleSystem(@Nonnull HytaleLogger logger) {
        super(INTERVAL_SECONDS);
        this.logger = logger;
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
        if (disabled) return;

        World world = store.getExternalData().getWorld();
        if (!TempleLabState.isTempleWorld(world) || Phasing.isActive(world)) return;

        try {
            raiseBreachDuration(world);
        } catch (LinkageError failure) {
            disabled = true;
            logger.at(Level.WARNING).withCause(failure).log(
                    "Goblin Lab console disabled: this server's augment or game flag API is not "
                            + "supported");
        }
    }

    private void raiseBreachDuration(@Nonnull World world) {
        String key = "goblin_breach_duration";
        // Passes null for the entity and the target block, because no interaction is involved
        // here.
        int duration = TempleLabState.getLevel(null, world, null, key);
        int progression = AugmentProgression.getLevel(key);

        // Only ever raise the universe flag, never lower it.
        if (duration > progression) {
            // Example: a lab at 3 with the flag at 1 raises the flag to 3, while a lab at 1 with
            // the flag at 3 leaves it at 3. Equal values skip both the raise and the log, so a
            // steady state logs nothing.
            AugmentProgression.raise(key, duration);
            logger.at(Level.INFO).log(
                    "Goblin Lab console in %s reached level %d, raised universe flag '%s' from %d "
                            + "to %d",
                    world.getName(), duration, key, progression, duration);
        }
    }
}
