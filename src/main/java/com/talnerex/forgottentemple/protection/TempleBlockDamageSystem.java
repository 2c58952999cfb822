/*
 * Cancels a player's block damage wherever the protection manager would deny breaking that block.
 * It is the player counterpart of TempleExplosionBlockDamageSystem: entities with a PlayerRef and
 * a Player, the forgottentemple.bypass permission lets a player through, and the world is not
 * checked here, since shouldDenyBlockBreak protects portals in every world.
 */
package com.talnerex.forgottentemple.protection;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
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
 * This system cancels the block damage a player deals wherever breaking the block is denied.
 */
public class TempleBlockDamageSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
    private static final Logger LOGGER = Logger.getLogger(TempleBlockDamageSystem.class.getName());

    private final TempleProtectionManager protectionManager;
    private final Supplier<Boolean> debugSupplier;

    /**
     * Creates a temple block damage system.
     *
     * @param protectionManager The protection manager instance
     * @param debugSupplier Supplier for debug mode
     */
    public TempleBlockDamageSystem(TempleProtectionManager protectionManager, Supplier<Boolean> debugSupplier) {
        super(DamageBlockEvent.class);
        this.protectionManager = protectionManager;
        this.debugSupplier = debugSupplier;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull DamageBlockEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null) {
            return;
        }
        if (playerRef.hasPermission("forgottentemple.bypass", false)) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        Vector3i pos = event.getTargetBlock();
        if (protectionManager.shouldDenyBlockBreak(world, pos.x(), pos.y(), pos.z(), event.getBlockType())) {
            if (debugSupplier.get()) {
                LOGGER.log(Level.INFO, "[BlockDamage] DENIED at ({0},{1},{2})", new Object[]{pos.x(), pos.y(), pos.z()});
            }
            event.setCancelled(true);
        }
    }

    @Nonnull
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return Collections.<Dependency<EntityStore>>singleton(RootDependency.first());
    }
}
