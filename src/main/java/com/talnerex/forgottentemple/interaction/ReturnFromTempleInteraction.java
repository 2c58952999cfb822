/*
 * Handles an instant interaction that takes a player out of the temple. firstRun first rejects
 * invalid entities, players on the TempleReturnPoints cooldown and players who already carry a
 * Teleport or PendingTeleport component. Outside the temple it hands off to
 * InstancesPlugin.exitInstance. Inside, it opens a PortalAttempt and resolves a destination from
 * the in-memory return point or the persisted TempleReturnPoint component, then passes that to the
 * attempt. The spawn lookup is wrapped in a supplier, so getSpawnTransform runs only when the
 * attempt invokes it.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Sends a player out of the temple world to their saved return point, or to
 * the default world's spawn when none is usable. Outside the temple world the
 * built-in instance exit is used instead.
 */
public class ReturnFromTempleInteraction extends SimpleInstantInteraction {

    /**
     * Compared case-insensitively against world names, so a world named "forgottentemple" also
     * counts as the temple.
     */
    private static final String TEMPLE_WORLD_NAME = "ForgottenTemple";

    /**
     * Builds on SimpleInstantInteraction.CODEC and adds no fields, so this interaction carries no
     * configuration of its own.
     */
    public static final BuilderCodec<ReturnFromTempleInteraction> CODEC =
            BuilderCodec.builder(ReturnFromTempleInteraction.class, ReturnFromTempleInteraction::new, SimpleInstantInteraction.CODEC).build();

    /**
     * Every early exit sets the state to Failed and returns. Only a teleport the attempt accepts,
     * or a successful instance exit, ends as Finished.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext interactionContext,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        Ref<EntityStore> entityRef = interactionContext.getEntity();
        if (entityRef == null || !entityRef.isValid()) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        PlayerRef playerRef = interactionContext.getCommandBuffer().getComponent(entityRef, PlayerRef.getComponentType());
        if (playerRef == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        UUID playerUuid = playerRef.getUuid();
        // Both temple interactions read and set the cooldown through TempleReturnPoints, keyed by
        // the same player UUID.
        if (TempleReturnPoints.isOnCooldown(playerUuid)) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        Archetype<EntityStore> archetype = interactionContext.getCommandBuffer().getArchetype(entityRef);
        // A player with a Teleport or PendingTeleport component is already being moved, so this
        // use fails instead of starting a second move.
        if (archetype != null && (archetype.contains(Teleport.getComponentType()) || archetype.contains(PendingTeleport.getComponentType()))) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        UUID currentWorldUuid = playerRef.getWorldUuid();
        if (currentWorldUuid == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        // --- Player is NOT inside the temple world -------------------------
        // Leave through the built-in instance exit.
        if (!isTempleWorld(currentWorldUuid)) {
            exitVanillaInstance(interactionContext, entityRef);
            return;
        }

        // --- Player IS inside the temple world -----------------------------
        // Send them back to their saved return point.

        TempleReturnPoints.PortalAttempt attempt = TempleReturnPoints.beginAttempt(playerUuid, entityRef);
        if (attempt == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        // Under the attempt's lock, isCurrent is checked again. A false result fails the use
        // before the cooldown is touched.
        synchronized (attempt) {
                        if (!attempt.isCurrent()) {
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }
            // The cooldown is set before the destination is resolved, so it stays set even when
            // the checks below fail.
            TempleReturnPoints.setCooldown(playerUuid);

                        // Fall back to the persisted component when no in-memory point exists.
                        TempleReturnPoints.ReturnPoint returnPoint = TempleReturnPoints.getReturnPoint(playerUuid);
            if (returnPoint == null) {
                TempleReturnPoint persisted =
                                        interactionContext.getCommandBuffer()
                                                .getComponent(entityRef, TempleReturnPoint.getComponentType());
                if (persisted != null) {
                    // The persisted fields are wrapped in the same ReturnPoint record, so both
                    // sources follow one path below. transform() hands back a copy.
                    returnPoint = new TempleReturnPoints.ReturnPoint(
                                                persisted.worldUuid(),
                                                persisted.transform(),
                                                persisted.portalX(),
                                                persisted.portalY(),
                                                persisted.portalZ());
                }
            }

            World targetWorld = null;
            Transform targetTransform = null;
            if (returnPoint != null) {
                // A saved world that Universe no longer knows yields null here and falls through
                // to the default world below.
                targetWorld = Universe.get().getWorld(returnPoint.worldUuid());
                if (targetWorld != null) {
                    Transform storedTransform = returnPoint.transform();
                    // Only the rotation comes from the stored transform, with 0 on each axis when
                    // it is null. The position is built from the portal block instead.
                    float rotX = storedTransform != null ? storedTransform.getRotation().x : 0f;
                    float rotY = storedTransform != null ? storedTransform.getRotation().y : 0f;
                    float rotZ = storedTransform != null ? storedTransform.getRotation().z : 0f;
                    // Adding 0.5 to the integer portal block centres the player on it. For
                    // example, portal block (10, 64, -3) gives (10.5, 64, -2.5), with Y used as
                    // stored.
                    targetTransform = new Transform(
                                                returnPoint.portalX() + 0.5d,
                                                returnPoint.portalY(),
                                                returnPoint.portalZ() + 0.5d,
                                                rotX,
                                                rotY,
                                                rotZ);
                }
            }

            // A missing saved world, or a saved world that is itself the temple, switches to the
            // default world with no transform, so the spawn lookup supplies the position.
            if (targetWorld == null || isTempleWorld(targetWorld)) {
                targetWorld = Universe.get().getDefaultWorld();
                targetTransform = null;
            }

            // If the default world is also missing, unnamed or the temple, the attempt is finished
            // explicitly here, since no teleport is handed to it.
            if (targetWorld == null || targetWorld.getName() == null || isTempleWorld(targetWorld)) {
                attempt.finish();
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }

            // These copies are needed because targetWorld and targetTransform are reassigned
            // above, and a lambda may only capture effectively final locals.
            World destination = targetWorld;
            Transform savedTarget = targetTransform;
            // The supplier returns the saved transform when one was built, otherwise the
            // destination world's spawn. The boolean the attempt returns picks Finished or Failed.
            boolean accepted = attempt.teleportWhenResolved(
                    playerRef,
                    destination,
                    () -> savedTarget != null
                            ? CompletableFuture.completedFuture(savedTarget)
                            : getSpawnTransform(destination, playerUuid),
                    true);
            interactionContext.getState().state = accepted
                    ? InteractionState.Finished
                    : InteractionState.Failed;
        }
    }

    /**
     * If exitInstance throws IllegalArgumentException, the player is taken to be in no instance
     * and the use ends as Failed. Any other exception propagates.
     */
    private void exitVanillaInstance(InteractionContext context, Ref<EntityStore> entityRef) {
        try {
            InstancesPlugin.exitInstance(entityRef, context.getCommandBuffer());
            context.getState().state = InteractionState.Finished;
        } catch (IllegalArgumentException notInInstance) {
            // Not inside an instance, so there is nothing to exit.
            context.getState().state = InteractionState.Failed;
        }
    }

    /**
     * A null UUID, or a UUID that Universe maps to no world, both count as not the temple.
     */
    private boolean isTempleWorld(UUID worldUuid) {
        if (worldUuid == null) {
            return false;
        }
        World world = Universe.get().getWorld(worldUuid);
        return isTempleWorld(world);
    }

    private boolean isTempleWorld(World world) {
        if (world == null) {
            return false;
        }
        return TEMPLE_WORLD_NAME.equalsIgnoreCase(world.getName());
    }

    /**
     * The fixed transform (0, 100, 0) with zero rotation is used when there is no spawn provider
     * or the provider's future completes with null. A transform from the provider is cloned before
     * use.
     */
    private CompletableFuture<Transform> getSpawnTransform(World world, UUID playerUuid) {
        ISpawnProvider spawnProvider = world.getWorldConfig().getSpawnProvider();
        if (spawnProvider == null) {
            return CompletableFuture.completedFuture(new Transform(0, 100, 0, 0f, 0f, 0f));
        }
        return spawnProvider.getSpawnPointAsync(world, playerUuid)
                .thenApply(transform -> transform != null ? transform.clone() : new Transform(0, 100, 0, 0f, 0f, 0f));
    }
}
