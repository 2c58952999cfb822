/*
 * Cancels a player's block break when the protection manager denies it at the target position.
 * Only entities that carry a PlayerRef are queried, and the breaker must also have a Player
 * component. Players with the forgottentemple.bypass permission return early, so their break is
 * never cancelled. The decision is left entirely to shouldDenyBlockBreak, which receives the
 * world, the position and the block type.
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
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This system provides block breaking protection in the Temple by canceling the BreakBlockEvent
 * based on the broken block's position.
 */
public class TempleBlockBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
    private static final Logger LOGGER = Logger.getLogger(TempleBlockBreakSystem.class.getName());

    private final TempleProtectionManager protectionManager;
    /**
     * Read on every event, so a change to debug mode applies to the next break without rebuilding
     * the system.
     */
    private final Supplier<Boolean> debugSupplier;

    /**
     * Creates a temple block break system.
     *
     * @param protectionManager The protection manager instance
     * @param debugSupplier Supplier for debug mode
     */
    public TempleBlockBreakSystem(TempleProtectionManager protectionManager, Supplier<Boolean> debugSupplier) {
        super(BreakBlockEvent.class);
        this.protectionManager = protectionManager;
        this.debugSupplier = debugSupplier;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {

        // An event already cancelled elsewhere is left alone and is not logged.
        if (event.isCancelled()) {
            return;
        }

        // Get the player who is breaking the block
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        boolean debug = debugSupplier.get();
        // Entities missing either component return here, and their break stays allowed.
        if (player == null || playerRef == null) {
            if (debug) LOGGER.log(Level.INFO, "[BlockBreak] No player/playerRef found");
            return;
        }

        // Check if player has bypass permission
        if (playerRef.hasPermission("forgottentemple.bypass", false)) {
            if (debug) LOGGER.log(Level.INFO, "[BlockBreak] Player has bypass permission");
            return;
        }

        // Get the world where the block break is happening
        World world = store.getExternalData().getWorld();
        // Without a world there is nothing to check against, so the break is allowed.
        if (world == null) {
            if (debug) LOGGER.log(Level.INFO, "[BlockBreak] World is null");
            return;
        }

        // Get the block position from the event (this is the actual position where the block is being broken)
        int blockX = event.getTargetBlock().x();
        int blockY = event.getTargetBlock().y();
        int blockZ = event.getTargetBlock().z();

        // These lookups feed only the log line; the denial decision below does not use isTemple or
        // inSpawn.
        if (debug) {
            boolean isTemple = protectionManager.isTempleWorld(world);
            boolean inSpawn = protectionManager.isInProtectedLandArea(blockX, blockZ);
            var blockType = event.getBlockType();
            String blockId = blockType != null ? blockType.getId() : "null";
            LOGGER.log(
                    Level.INFO,
                    "[BlockBreak] world={0} isTemple={1} pos=({2},{3},{4}) blockId={5} inSpawn={6} protectWorld={7} protectSpawn={8}",
                    new Object[] {
                            world.getName(),
                            isTemple,
                            blockX,
                            blockY,
                            blockZ,
                            blockId,
                            inSpawn,
                            protectionManager.isProtectWorld(),
                            protectionManager.isProtectSpawn(),
                    });
        }

        // Check if this block break should be denied based on position
        if (protectionManager.shouldDenyBlockBreak(world, blockX, blockY, blockZ, event.getBlockType())) {
            // Setting the event cancelled is the only effect; nothing is written through the
            // command buffer.
            if (debug) LOGGER.log(Level.INFO, "[BlockBreak] DENIED at ({0},{1},{2})", new Object[]{blockX, blockY, blockZ});
            // If protection is active, cancel the event
            event.setCancelled(true);
        } else {
            if (debug) LOGGER.log(Level.INFO, "[BlockBreak] ALLOWED at ({0},{1},{2})", new Object[]{blockX, blockY, blockZ});
        }
    }

    @Nullable
    public Query<EntityStore> getQuery() {
        // Limits the system to entities with a PlayerRef component, matching the lookup in handle.
        return PlayerRef.getComponentType();
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        // Declares the system's ordering solely through RootDependency.first().
        return Collections.<Dependency<EntityStore>>singleton(RootDependency.first());
    }
}
