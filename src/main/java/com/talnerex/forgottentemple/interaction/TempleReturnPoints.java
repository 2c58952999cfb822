/*
 * Keeps per-player temple portal state in static concurrent maps: where a player came from, when
 * their next teleport may start, and at most one live portal attempt each. A portal start calls
 * beginAttempt, then teleportWhenResolved on the attempt it returns. The resolver's transform is
 * applied on the source world's executor, which checks that the player, store and worlds are
 * unchanged before adding a Teleport component. Source removal, clearPlayer or disableTeleports
 * can cancel an attempt, and a finished delivery drops it from the map so a new one can begin. The
 * enabled flag starts false, so enableTeleports must run before any attempt is accepted.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-memory storage for portal transition data.
 *
 * <p>Each player-owned temple portal attempt uses its own lifecycle object. It can be cancelled
 * when its source entity is removed, and disabling teleports cancels every pending attempt so
 * no earlier future can still schedule a teleport.</p>
 */
public final class TempleReturnPoints {

    /**
     * Transforms go in through clone() and come out through clone(), so callers never hold the
     * stored reference itself.
     */
    private static final Map<UUID, ReturnPoint> returnPoints = new ConcurrentHashMap<>();
    /**
     * Maps a player to the wall-clock millisecond at which their cooldown ends; reads do not
     * expire entries, which are only overwritten or dropped by removeReturnPoint and clearPlayer.
     */
    private static final Map<UUID, Long> teleportCooldowns = new ConcurrentHashMap<>();
    /**
     * Holds at most one attempt per player; an attempt leaves only through cancel or finish, and
     * each removes it only while it is still the mapped value.
     */
    private static final Map<UUID, PortalAttempt> pendingTeleports = new ConcurrentHashMap<>();
    private static final Logger LOGGER =
            Logger.getLogger(TempleReturnPoints.class.getName());

    /**
     * Starts false, so nothing begins until enableTeleports runs; isCurrent reads it on every
     * check, so clearing it also revokes attempts already in flight.
     */
    private static volatile boolean teleportsEnabled;

    private TempleReturnPoints() {
    }

    /** Cooldown duration in milliseconds (3 seconds). */
    public static final long TELEPORT_COOLDOWN_MS = 3000;

    /** Check if a player is on teleport cooldown. */
    public static boolean isOnCooldown(UUID playerUuid) {
        // ConcurrentHashMap rejects null keys, so the guard returns false instead of throwing. The
        // comparison is strict: with an end of 13,000 the player is free again at exactly 13,000
        // ms.
        if (playerUuid == null) return false;
        Long cooldownEnd = teleportCooldowns.get(playerUuid);
        if (cooldownEnd == null) return false;
        return System.currentTimeMillis() < cooldownEnd;
    }

    /** Set a teleport cooldown for a player. */
    public static void setCooldown(UUID playerUuid) {
        if (playerUuid == null) return;
        // Overwrites any earlier end, so a call at 10,000 ms gives an end of 13,000 ms even if a
        // later end was stored.
        teleportCooldowns.put(playerUuid, System.currentTimeMillis() + TELEPORT_COOLDOWN_MS);
    }

    /** Get the remaining cooldown time in milliseconds. */
    public static long getRemainingCooldown(UUID playerUuid) {
        if (playerUuid == null) return 0;
        Long cooldownEnd = teleportCooldowns.get(playerUuid);
        if (cooldownEnd == null) return 0;
        // Clamped at zero so an expired entry reads as no cooldown: an end of 13,000 checked at
        // 12,500 gives 500, and checked at 14,000 gives 0.
        long remaining = cooldownEnd - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    /** Save a return point for a player. */
    public static void saveReturnPoint(UUID playerUuid, UUID worldUuid, Transform transform,
                                       int portalX, int portalY, int portalZ) {
        // Incomplete input is ignored silently and leaves any previous return point in place.
        if (playerUuid == null || worldUuid == null || transform == null) return;

        // Replaces any earlier point for the player and keeps the portal block coordinates
        // alongside the position.
        returnPoints.put(playerUuid, new ReturnPoint(
                worldUuid,
                transform.clone(),
                portalX, portalY, portalZ
        ));
    }

    /** Get a player's return point. */
    public static ReturnPoint getReturnPoint(UUID playerUuid) {
        if (playerUuid == null) return null;
        ReturnPoint point = returnPoints.get(playerUuid);
        if (point == null) return null;

        // The caller gets a new record built around the result of clone() rather than the stored
        // Transform reference.
        return new ReturnPoint(
                point.worldUuid(),
                point.transform().clone(),
                point.portalX(), point.portalY(), point.portalZ()
        );
    }

    /** Get and remove a player's return point. */
    public static ReturnPoint getAndRemoveReturnPoint(UUID playerUuid) {
        if (playerUuid == null) return null;
        // Removal and read happen in one map call, so two concurrent callers cannot both receive
        // the same point.
        ReturnPoint point = returnPoints.remove(playerUuid);
        if (point == null) return null;

        return new ReturnPoint(
                point.worldUuid(),
                point.transform().clone(),
                point.portalX(), point.portalY(), point.portalZ()
        );
    }

    /** Check if a player has a return point. */
    public static boolean hasReturnPoint(UUID playerUuid) {
        if (playerUuid == null) return false;
        return returnPoints.containsKey(playerUuid);
    }

    /** Remove a player's return point without returning it. */
    public static void removeReturnPoint(UUID playerUuid) {
        // Also drops the cooldown so the player can teleport again at once; unlike clearPlayer,
        // any pending attempt keeps running.
        if (playerUuid == null) return;
        returnPoints.remove(playerUuid);
        teleportCooldowns.remove(playerUuid);
    }

    /** Clear a player's temporary portal state without echoing it to the caller. */
    public static void clearPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        // Cancelling revokes the pending attempt and also removes it from the map, so no later
        // dispatch can use it.
        PortalAttempt attempt = pendingTeleports.get(playerUuid);
        if (attempt != null) attempt.cancel();
        returnPoints.remove(playerUuid);
        teleportCooldowns.remove(playerUuid);
    }

    /** Allow plugin work to start a transfer from subsequent portal collisions. */
    public static synchronized void enableTeleports() {
        teleportsEnabled = true;
    }

    /**
     * Reject subsequent portal starts and cancel every pending attempt without waiting for it.
     * Work that is already running sees the cancelled attempt and does not schedule a teleport.
     */
    public static synchronized void disableTeleports() {
        // The flag is cleared before the loop, so any apply step that checks isCurrent from now on
        // returns early; the loop then cancels the futures of attempts still in the map. Iterating
        // the values view while cancel removes entries is allowed for ConcurrentHashMap.
        teleportsEnabled = false;
        for (PortalAttempt attempt : pendingTeleports.values()) {
            attempt.cancel();
        }
    }

    /** Atomically acquire the only live transfer lifecycle for a player. */
    static synchronized PortalAttempt beginAttempt(UUID playerUuid, Ref<EntityStore> sourceRef) {
        // playerUuid must be non-null because the map rejects null keys. containsKey refuses a
        // second attempt while one is live, and putIfAbsent repeats that check atomically, because
        // cancel and finish remove entries under the attempt's own monitor, not this class lock.
        if (!teleportsEnabled || pendingTeleports.containsKey(playerUuid)) return null;
        PortalAttempt attempt = new PortalAttempt(playerUuid, sourceRef);
        return pendingTeleports.putIfAbsent(playerUuid, attempt) == null ? attempt : null;
    }

    /** Cancel an unscheduled attempt for a source that disappeared before the runner executed. */
    static void cancelResolvingAttempt(UUID playerUuid, Ref<EntityStore> sourceRef) {
        // The attempt cancels only if the removed Ref is the very instance it was created with and
        // dispatch has not begun; otherwise nothing changes.
        PortalAttempt attempt = pendingTeleports.get(playerUuid);
        if (attempt != null) attempt.sourceRemoved(sourceRef);
    }

    /**
     * One player's collision-to-delivery lifecycle. A single monitor serializes asynchronous source
     * removal with scheduling, so a tick that already attached {@code Teleport} deterministically
     * owns delivery and one that has not yet run can never schedule it afterward.
     */
    static final class PortalAttempt {

        private final UUID playerUuid;
        private final Ref<EntityStore> sourceRef;
        /**
         * Set once by beginDispatch and never cleared; after that, sourceRemoved no longer cancels
         * the attempt.
         */
        private boolean dispatching;
        private boolean cancelled;
        /**
         * Kept so that cancel can stop both the resolver and the apply step; both stay null until
         * trackDelivery runs.
         */
        private CompletableFuture<Transform> resolution;
        private CompletableFuture<Void> delivery;

        private PortalAttempt(UUID playerUuid, Ref<EntityStore> sourceRef) {
            this.playerUuid = playerUuid;
            this.sourceRef = sourceRef;
        }

        synchronized boolean isCurrent() {
            // Live only while teleports are enabled, this attempt is not cancelled, and the map
            // still points at this exact instance, so a replaced attempt reads as stale.
            return teleportsEnabled
                    && !cancelled
                    && pendingTeleports.get(playerUuid) == this;
        }

        /** The one atomic boundary after which removal of the source no longer cancels the attempt. */
        synchronized boolean beginDispatch() {
            if (!isCurrent() || dispatching) return false;
            dispatching = true;
            return true;
        }

        synchronized void sourceRemoved(Ref<EntityStore> removedRef) {
            // Compares by reference, so only the Ref instance given to beginAttempt counts.
            if (removedRef == sourceRef && !dispatching) cancel();
        }

        synchronized void cancel() {
            cancelled = true;
            // The two-argument remove deletes the entry only if it is still this attempt, so
            // cancelling a stale attempt cannot evict a newer one. cancel(false) does not
            // interrupt running work; the apply step notices the cancellation through isCurrent
            // instead.
            pendingTeleports.remove(playerUuid, this);
            if (delivery != null) delivery.cancel(false);
            if (resolution != null) resolution.cancel(false);
        }

        synchronized void finish() {
            // Runs whenever delivery completes in any way, which frees the player to start a new
            // attempt.
            pendingTeleports.remove(playerUuid, this);
        }

        synchronized void trackDelivery(CompletableFuture<Transform> resolution,
                                        CompletableFuture<Void> delivery) {
            this.resolution = resolution;
            this.delivery = delivery;
            // Fires on success, failure or cancellation of the apply step alike.
            delivery.whenComplete((ignored, failure) -> finish());
            // The attempt may have been revoked before these futures became visible for cancellation.
            if (!isCurrent()) cancel();
        }

        synchronized boolean teleportWhenResolved(PlayerRef playerRef,
                                                  World destination,
                                                  Supplier<CompletableFuture<Transform>> resolver,
                                                  boolean consumeReturnPoint) {
            // Returns false before calling the resolver if the attempt was already revoked.
            if (!isCurrent()) return false;
            // Store and world identities are captured now so the apply step can detect a moved
            // entity, or a world that was unloaded or replaced under the same UUID.
            Store<EntityStore> sourceStore = sourceRef.getStore();
            World sourceWorld = sourceStore.getExternalData().getWorld();
            UUID sourceWorldUuid = sourceWorld.getWorldConfig().getUuid();
            UUID destinationUuid = destination.getWorldConfig().getUuid();

            try {
                // A resolver that throws synchronously lands in the catch below, which finishes
                // the attempt so it does not block later ones.
                CompletableFuture<Transform> resolved = resolver.get();
                // Apply the resolved transform on the source world's executor.
                CompletableFuture<Void> applied = resolved.thenAcceptAsync(transform -> {
                    // Holding this attempt's monitor makes the checks, beginDispatch and the
                    // component changes one step with respect to cancel and sourceRemoved.
                    synchronized (this) {
                        // Any mismatch returns without teleporting: the player must still own
                        // sourceRef and be in the source world, and both worlds must be alive and
                        // still registered under their UUIDs. A plain return still completes the
                        // apply future, which finishes the attempt.
                        if (!isCurrent() || !sourceRef.isValid() || !sourceWorld.isAlive()
                                || !destination.isAlive()
                                || Universe.get().getWorld(sourceWorldUuid) != sourceWorld
                                || Universe.get().getWorld(destinationUuid) != destination
                                || playerRef.getReference() != sourceRef
                                || !sourceWorldUuid.equals(playerRef.getWorldUuid())) return;

                        // The source must still be in the same store and world, carrying the same
                        // PlayerRef component, before Teleport is added.
                        Store<EntityStore> currentStore = sourceRef.getStore();
                        if (currentStore != sourceStore
                                || currentStore.getExternalData().getWorld()
                                != sourceWorld
                                || currentStore.getComponent(sourceRef,
                                PlayerRef.getComponentType()) != playerRef) return;
                        Archetype<EntityStore> archetype = currentStore.getArchetype(sourceRef);
                        // An entity already carrying Teleport or PendingTeleport is left alone, so
                        // a second transfer is not stacked onto one in progress.
                        if (archetype == null
                                || archetype.contains(Teleport.getComponentType())
                                || archetype.contains(PendingTeleport.getComponentType())) return;
                        // Past this point sourceRemoved no longer cancels, so this attempt owns
                        // delivery.
                        if (!beginDispatch()) return;
                        if (consumeReturnPoint) {
                            // Consume only after the dispatch decision, so an abandoned attempt
                            // keeps the return point.
                            returnPoints.remove(playerUuid);
                            currentStore.tryRemoveComponent(
                                    sourceRef, TempleReturnPoint.getComponentType());
                        }
                        // Adding the Teleport component is the handoff; this code does not wait
                        // for the player to arrive.
                        currentStore.addComponent(sourceRef, Teleport.getComponentType(),
                                Teleport.createForPlayer(destination, transform));
                    }
                }, sourceWorld);
                // Tracked after thenAcceptAsync so that cancel can reach both futures;
                // trackDelivery re-checks isCurrent to catch a cancel that ran before the futures
                // were stored.
                trackDelivery(resolved, applied);
                applied.whenComplete((ignored, failure) -> {
                    // Only real failures are logged, because logFailure drops cancellations.
                    if (failure != null) logFailure(destination, failure);
                });
                // true means the attempt is now owned by its futures, not that the teleport has
                // happened.
                return true;
            } catch (RuntimeException failure) {
                finish();
                logFailure(destination, failure);
                return false;
            }
        }

        private void logFailure(World destination, Throwable failure) {
            Throwable cause = failure;
            // Unwraps CompletionException layers so the failure is judged by its real cause; a
            // CancellationException found this way is dropped without logging.
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof CancellationException) return;
            LOGGER.log(Level.WARNING, "Failed temple portal request for "
                    + playerUuid + " to world " + destination.getName(), cause);
        }
    }

    /** A player's return point. */
    public record ReturnPoint(
            UUID worldUuid,
            Transform transform,
            int portalX, int portalY, int portalZ
    ) {
    }
}
