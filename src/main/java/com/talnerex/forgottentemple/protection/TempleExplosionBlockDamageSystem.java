/*
 * Cancels any block damage in the temple world wherever the protection manager would deny breaking
 * that block. It runs as a world-level event system with no entity involved, so no bypass
 * permission is checked. Every DamageBlockEvent in that world goes through the same world,
 * position and block-type test that player block breaks use.
 */
package com.talnerex.forgottentemple.protection;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * This system cancels block damage in the Temple world wherever breaking the block is denied.
 */
public class TempleExplosionBlockDamageSystem extends WorldEventSystem<EntityStore, DamageBlockEvent> {
    private static final Logger LOGGER = Logger.getLogger(TempleExplosionBlockDamageSystem.class.getName());

    private final TempleProtectionManager protectionManager;
    private final Supplier<Boolean> debugSupplier;

    /**
     * Creates an explosion block damage system.
     *
     * @param protectionManager The protection manager instance
     * @param debugSupplier Supplier for debug mode
     */
    public TempleExplosionBlockDamageSystem(TempleProtectionManager protectionManager, Supplier<Boolean> debugSupplier) {
        super(DamageBlockEvent.class);
        this.protectionManager = protectionManager;
        this.debugSupplier = debugSupplier;
    }

    @Override
    public void handle(@Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull DamageBlockEvent event) {
        // Without a world, the damage is allowed.
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        // Events outside the temple world return before the position is read.
        if (!protectionManager.isTempleWorld(world)) {
            return;
        }

        Vector3i pos = event.getTargetBlock();
        int x = pos.x();
        int y = pos.y();
        int z = pos.z();

        if (protectionManager.shouldDenyBlockBreak(world, x, y, z, event.getBlockType())) {
            // Only denials are logged; allowed damage stays silent even in debug mode.
            if (debugSupplier.get()) {
                LOGGER.log(Level.INFO, "[ExplosionDamage] DENIED at ({0},{1},{2})", new Object[]{x, y, z});
            }
            event.setCancelled(true);
        }
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        // Uses the same RootDependency.first() ordering as the other temple protection systems.
        return Collections.<Dependency<EntityStore>>singleton(RootDependency.first());
    }
}
