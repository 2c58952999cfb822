/*
 * Runs once per player entity each tick and, in the temple lab world, does three things: keeps a
 * trigger-volume marker in step with pad proximity, pushes players out of the unpowered room, and
 * fires pad teleports. Every edit goes through the command buffer, so archetype checks within a
 * tick see the entity as it was before that tick's edits. Per-player pad cooldowns live in a
 * concurrent map keyed by UUID, which only tick and forget change. Outside the temple world the
 * only work is stripping a leftover marker.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.triggervolumes.component.IgnoreTriggerVolumes;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.lab.TempleLabState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

// One gating pass per player each tick in the temple lab world, while Phasing is active:
//
//  * The fenced room (FenceGate) pushes a player back out while the generator is not powered,
//    unless they are in Creative or hold the admin permission.
//  * The teleporter pads (PadLink) take a player who has the teleporter unlocked to the pad's
//    destination, with a short per-player cooldown.
final class StationGateSystem extends EntityTickingSystem<EntityStore> {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * The deadline is compared with System.currentTimeMillis, so the window lasts two seconds of
     * wall time however fast ticks run.
     */
    static final long PAD_COOLDOWN_MS = 2_000L; // frame-rate-independent guard window (wall clock)

    /**
     * Holds each player's cooldown deadline in milliseconds. An entry is cleared only by forget,
     * or on a tick where the player is off every pad and the deadline has passed.
     */
    private final Map<UUID, Long> padCooldown = new ConcurrentHashMap<>();

    /**
     * Dropping the entry lets the player's next pad use go through at once.
     */
    void forget(@Nonnull UUID player) {
        padCooldown.remove(player);
    }

    // Decides the IgnoreTriggerVolumes edit for one entity, given whether phasing is active,
    // whether the entity is near a pad, and whether it already carries the marker: returns
    // true to ADD it, false to REMOVE it, null for no change.
    @Nullable
    static Boolean padMarker(boolean active, boolean nearPad, boolean ignoring) {
        // Examples: active and near a pad without the marker gives TRUE; inactive while carrying
        // the marker gives FALSE; a state that already matches gives null, so no edit is queued
        // every tick.
        boolean wanted = active && nearPad;
        return wanted == ignoring ? null : wanted;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities with both a PlayerRef and a transform reach tick.
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        var world = store.getExternalData().getWorld();
        // Only act on the temple lab world.
        if (!TempleLabState.isTempleWorld(world)) {
            // A marker carried out of the temple must not ride into another world: strip it,
            // but only when it is actually present.
            if (chunk.getArchetype().contains(IgnoreTriggerVolumes.getComponentType())) {
                commandBuffer.removeComponent(chunk.getReferenceTo(index),
                    IgnoreTriggerVolumes.getComponentType());
            }
            return;
        }

        var transform = chunk.getComponent(index, TransformComponent.getComponentType());
        var playerRef = chunk.getComponent(index, PlayerRef.getComponentType());

        // Entities missing either component are skipped before any marker or gate work.
        var pos = transform == null ? null : transform.getPosition();
        if (pos == null || playerRef == null) {
            return;
        }
        // While phasing is active, a player near a pad is hidden from every trigger volume;
        // otherwise the marker is removed.
        boolean active = Phasing.isActive(world);
        boolean nearPad = PadLink.near(pos.x, pos.y, pos.z);
        boolean ignoring = chunk.getArchetype().contains(IgnoreTriggerVolumes.getComponentType());
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        Boolean marker = padMarker(active, nearPad, ignoring);
        if (marker == Boolean.TRUE) {
            commandBuffer.putComponent(ref, IgnoreTriggerVolumes.getComponentType(),
                IgnoreTriggerVolumes.INSTANCE);
        } else if (marker == Boolean.FALSE) {
            commandBuffer.removeComponent(ref, IgnoreTriggerVolumes.getComponentType());
        }
        // The marker handling above runs even when phasing is off, so the marker is removed as
        // soon as phasing ends.
        if (!active) {
            return; // station logic only runs while phasing is active
        }
        var uuid = playerRef.getUuid();
        boolean inRoom = FenceGate.inRoom(pos.x, pos.y, pos.z);

        var pad = PadLink.at(pos.x, pos.y, pos.z);
        if (pad == null) {
            // Not on a pad: expire a stale cooldown, and outside the room there is no more work.
            var until = padCooldown.get(uuid);
            // Expiry only happens off the pads, so a player who lands on a pad keeps the cooldown
            // and is not sent straight back; they must step off after the window before the next
            // pad use.
            if (until != null && System.currentTimeMillis() >= until) {
                padCooldown.remove(uuid);
            }
            if (!inRoom) {
                return;
            }
        }

        // Let any in-flight Teleport land before issuing another.
        var archetype = chunk.getArchetype();
        // Skipping here also stops the fence and the pad from queuing a second Teleport while one
        // is pending.
        if (archetype.contains(Teleport.getComponentType()) || archetype.contains(PendingTeleport.getComponentType())) {
            return;
        }

        // The fence: generator not powered and player not exempt => push back out.
        if (inRoom && FenceGate.shouldPush(pos.x, pos.y, pos.z,
                Phasing.level(uuid, "goblin_lab_power"))) {
            var player = chunk.getComponent(index, Player.getComponentType());
            if (!exempt(player, uuid)) {
                // Fixed destination and rotation outside the room; the return after it keeps the
                // pad branch from queuing a second Teleport in the same tick.
                commandBuffer.putComponent(ref, Teleport.getComponentType(),
                    Teleport.createForPlayer(new Vector3d(4975.5, 163.0, 5035.2),
                        new Rotation3f(0.0f, (float) Math.PI, 0.0f)));
                LabStations.FENCE_PUSHES.incrementAndGet();
                LOGGER.at(Level.INFO).log("Phasing: fence pushed %s back from %.1f,%.1f,%.1f (generator not powered)",
                    playerRef.getUsername(), pos.x, pos.y, pos.z);
                return;
            }
        }

        // The pad: take the player to its destination, at most once per cooldown window.
        if (pad == null) {
            return;
        }
        // Requires teleporter level 1 or more. The cooldown entry is written before the teleport
        // is queued, so later ticks ignore the pad until the entry is cleared; the pad's pitch and
        // yaw are stored in degrees and converted to radians.
        if (!padCooldown.containsKey(uuid) && Phasing.level(uuid, "goblin_lab_teleporter") >= 1) {
            padCooldown.put(uuid, System.currentTimeMillis() + PAD_COOLDOWN_MS);
            commandBuffer.putComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(new Vector3d(pad.toX, pad.toY, pad.toZ),
                    new Rotation3f((float) Math.toRadians(pad.pitchDeg), (float) Math.toRadians(pad.yawDeg), 0.0f)));
            LabStations.PAD_TELEPORTS.incrementAndGet();
            LOGGER.at(Level.INFO).log("Phasing: %s used the %s teleporter pad", playerRef.getUsername(), pad);
        }
    }

    /**
     * Creative mode or the admin permission exempts a player; a missing Player component still
     * leaves the permission check.
     */
    private static boolean exempt(@Nullable Player player, @Nonnull UUID uuid) {
        return (player != null && player.getGameMode() == GameMode.Creative)
            || PermissionsModule.get().hasPermission(uuid, "forgottentemple.admin");
    }
}
