/*
 * Cancels a player's block placement when the protection manager denies it at the target
 * position. Like the break system it queries entities with a PlayerRef, needs a Player component
 * too, and lets players with the forgottentemple.bypass permission through. The decision is left
 * to shouldDenyBlockPlace, which receives the world, the position and the player's UUID.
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
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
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
 * This system provides block placement protection in the Temple by canceling the PlaceBlockEvent
 * based on the placed block's position.
 */
public class TempleBlockPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
    private static final Logger LOGGER = Logger.getLogger(TempleBlockPlaceSystem.class.getName());

    private final TempleProtectionManager protectionManager;
    private final Supplier<Boolean> debugSupplier;

    /**
     * Creates a temple block place system.
     *
     * @param protectionManager The protection manager instance
     * @param debugSupplier Supplier for debug mode
     */
    public TempleBlockPlaceSystem(TempleProtectionManager protectionManager, Supplier<Boolean> debugSupplier) {
        super(PlaceBlockEvent.class);
        this.protectionManager = protectionManager;
        this.debugSupplier = debugSupplier;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull PlaceBlockEvent event) {
        // An event already cancelled elsewhere is left alone.
        if (event.isCancelled()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Entities missing either component keep their placement.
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
        boolean denied = protectionManager.shouldDenyBlockPlace(world, pos.x(), pos.y(), pos.z(), playerRef.getUuid());
        if (debugSupplier.get()) {
            LOGGER.log(Level.INFO, "[BlockPlace] {0} at ({1},{2},{3}) in {4}",
                    new Object[]{denied ? "DENIED" : "ALLOWED", pos.x(), pos.y(), pos.z(), world.getName()});
        }
        if (denied) {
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
