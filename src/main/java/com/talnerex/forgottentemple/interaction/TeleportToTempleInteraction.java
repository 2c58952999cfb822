/*
 * Handles the instant interaction that sends a player into the temple and records where to bring
 * them back. It runs the same validity, cooldown and in-flight teleport checks as the return
 * interaction. It also refuses use while the mod reports the world closed, unless the player has
 * the bypass permission, and refuses a player already in the temple. Inside the PortalAttempt lock
 * it saves a return point through TempleReturnPoints and as a TempleReturnPoint component, which
 * ReturnFromTempleInteraction reads back. It then hands the attempt the temple world with a
 * deferred spawn lookup.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.ForgottenTempleMod;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class TeleportToTempleInteraction extends SimpleInstantInteraction {

	/**
	 * Used both to look the world up by name and, ignoring case, to recognise the current world as
	 * the temple.
	 */
	public static final String WORLD_NAME = "ForgottenTemple";

	public static final BuilderCodec<TeleportToTempleInteraction> CODEC =
			BuilderCodec.builder(TeleportToTempleInteraction.class, TeleportToTempleInteraction::new,
					SimpleInstantInteraction.CODEC).build();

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
		if (TempleReturnPoints.isOnCooldown(playerUuid)) {
			interactionContext.getState().state = InteractionState.Failed;
			return;
		}

		// If the temple is closed, block everyone except
		// players with the forgottentemple.bypass permission.
		ForgottenTempleMod mod = ForgottenTempleMod.getInstance();
		// When getInstance returns null, the closure check is skipped entirely. Bypassing a closed
		// temple needs both a Player component and the permission.
		if (mod != null && mod.isWorldClosed()) {
			Player playerCheck = interactionContext.getCommandBuffer().getComponent(entityRef, Player.getComponentType());
			if (playerCheck == null || !playerRef.hasPermission("forgottentemple.bypass", false)) {
				interactionContext.getState().state = InteractionState.Failed;
				return;
			}
		}

		Archetype<EntityStore> archetype = interactionContext.getCommandBuffer().getArchetype(entityRef);
		if (archetype != null
				&& (archetype.contains(Teleport.getComponentType())
				|| archetype.contains(PendingTeleport.getComponentType()))) {
			interactionContext.getState().state = InteractionState.Failed;
			return;
		}

		UUID currentWorldUuid = playerRef.getWorldUuid();
		if (currentWorldUuid == null) {
			interactionContext.getState().state = InteractionState.Failed;
			return;
		}

		World templeWorld = Universe.get().getWorld(WORLD_NAME);
		if (templeWorld == null) {
			System.out.println("[ForgottenTemple] TeleportToTemple: Temple world not found");
			interactionContext.getState().state = InteractionState.Failed;
			return;
		}

		// A player already in the temple cannot enter again, which also keeps the saved return
		// point from pointing into the temple.
		if (isTempleWorld(currentWorldUuid)) {
			interactionContext.getState().state = InteractionState.Failed;
			return;
		}

		TempleReturnPoints.PortalAttempt attempt = TempleReturnPoints.beginAttempt(playerUuid, entityRef);
		if (attempt == null) {
			interactionContext.getState().state = InteractionState.Failed;
			return;
		}

		synchronized (attempt) {
			// As on the return side, once another attempt has taken over, this one fails before
			// the cooldown is set.
			if (!attempt.isCurrent()) {
				interactionContext.getState().state = InteractionState.Failed;
				return;
			}
			TempleReturnPoints.setCooldown(playerUuid);

			TransformComponent transformComponent = interactionContext.getCommandBuffer()
					.getComponent(entityRef, TransformComponent.getComponentType());
			if (transformComponent != null) {
				Vector3d position = transformComponent.getPosition();
				Rotation3f rotation = transformComponent.getRotation();
				if (position != null && rotation != null) {
					// Flooring picks the block the player stands in, including for negative
					// coordinates: x = -3.2 gives -4, where an int cast alone would give -3.
					int portalX = (int) Math.floor(position.x);
					int portalY = (int) Math.floor(position.y);
					int portalZ = (int) Math.floor(position.z);
					// Offset the stored return position 2.5 blocks from the
					// portal along the player's yaw, keeping their rotation.
					double offsetX = position.x - Math.sin(rotation.y) * 2.5;
					double offsetZ = position.z - Math.cos(rotation.y) * 2.5;
					Transform returnTransform = new Transform(
							offsetX,
							position.y,
							offsetZ,
							rotation.x,
							rotation.y,
							rotation.z);
					// The point is kept in memory and as a component on the entity, so the return
					// side still has it when TempleReturnPoints holds none for this player. If
					// position or rotation is missing, nothing is saved here, but the teleport
					// below still goes ahead.
					TempleReturnPoints.saveReturnPoint(playerUuid, currentWorldUuid, returnTransform, portalX, portalY, portalZ);
					interactionContext.getCommandBuffer().putComponent(
							entityRef,
							TempleReturnPoint.getComponentType(),
							new TempleReturnPoint(currentWorldUuid, returnTransform, portalX, portalY, portalZ));
				}
			}

			// getSpawnTransform runs only when the attempt invokes the supplier. The boolean the
			// attempt returns sets Finished or Failed.
			boolean accepted = attempt.teleportWhenResolved(
					playerRef,
					templeWorld,
					() -> getSpawnTransform(templeWorld, playerUuid),
					false);
			interactionContext.getState().state = accepted
					? InteractionState.Finished
					: InteractionState.Failed;
		}
	}

	private boolean isTempleWorld(UUID worldUuid) {
		if (worldUuid == null) {
			return false;
		}
		World world = Universe.get().getWorld(worldUuid);
		if (world == null) {
			return false;
		}
		return WORLD_NAME.equalsIgnoreCase(world.getName());
	}

	/**
	 * templeSpawn is used when the world has no spawn provider or the provider's future completes
	 * with null. A transform from the provider is cloned.
	 */
	private CompletableFuture<Transform> getSpawnTransform(World world, UUID playerUuid) {
		ISpawnProvider spawnProvider = world.getWorldConfig().getSpawnProvider();
		if (spawnProvider == null) {
			return CompletableFuture.completedFuture(templeSpawn());
		}
		return spawnProvider.getSpawnPointAsync(world, playerUuid)
				.thenApply(transform -> transform != null ? transform.clone() : templeSpawn());
	}

	/**
	 * Fallback spawn in the temple world when no spawn point is available.
	 */
	public static Transform templeSpawn() {
		// Returns a fresh Transform on each call, so callers can change it without affecting later
		// fallbacks.
		return new Transform(5095, 169, 4983.5, 0f, (float) (Math.PI / 2), 0f);
	}
}
