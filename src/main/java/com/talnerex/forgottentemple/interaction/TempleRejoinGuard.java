/*
 * Handles PlayerConnectEvent and always returns the event it received, changing at most the
 * holder's transform. It acts only when all of these hold: the connect world's name matches
 * templeWorldName ignoring case, the holder has both Player and TransformComponent, and the world
 * named in the player's config data is set but unknown to Universe. The Landing callback chooses
 * the target, and fragmentPortal offers a default point such callbacks can use.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.SpawnUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.protection.TempleProtectionManager;

import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Guard for a player connecting into the temple world whose last saved world
 * no longer exists. Such a player is moved to the position resolved by the
 * {@link Landing}; a player outside the protected land area is reported as
 * stranded and gets no current transform passed to the landing.
 */
public final class TempleRejoinGuard {

	/**
	 * Handed out only as a clone through fragmentPortal, so no caller can move the shared point.
	 */
	private static final Transform FRAGMENT_PORTAL = new Transform(4975.5, 161.5, 5054.5);

	/** Resolves the safe spawn for a player rejoining the temple. */
	@FunctionalInterface
	public interface Landing {
		/**
		 * Best available safe spawn, or null if none could be resolved.
		 *
		 * @param current the player's current transform, or null when the
		 * player is stranded outside the protected area
		 */
		@Nullable
		Transform apply(@Nonnull World world, @Nonnull UUID playerUuid, @Nullable Transform current);
	}

	/** Default escape point when no temple return point is known. */
	@Nonnull
	public static Transform fragmentPortal() {
		return FRAGMENT_PORTAL.clone();
	}

	private final String templeWorldName;
	private final TempleProtectionManager protectionManager;
	private final Landing landing;
	private final HytaleLogger logger;

	public TempleRejoinGuard(
		@Nonnull String templeWorldName,
		@Nonnull TempleProtectionManager protectionManager,
		@Nonnull Landing landing,
		@Nonnull HytaleLogger logger) {
		this.templeWorldName = templeWorldName;
		this.protectionManager = protectionManager;
		this.landing = landing;
		this.logger = logger;
	}

	@Nonnull
	public PlayerConnectEvent onPlayerConnect(@Nonnull PlayerConnectEvent event) {
		World world = event.getWorld();
		if (world == null || !this.templeWorldName.equalsIgnoreCase(world.getName())) return event;

		Holder<EntityStore> holder = event.getHolder();
		Player player = holder.getComponent(Player.getComponentType());
		TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
		if (player == null || transform == null) return event;

		String lastWorld = player.getPlayerConfigData().getWorld();
		// A null last world counts as not gone, so players with no recorded world are never moved.
		boolean lastWorldGone = lastWorld != null && Universe.get().getWorld(lastWorld) == null;
		if (!lastWorldGone) return event;

		// The stranded result decides whether Landing receives the current transform or null. It
		// is computed from X and Z only; Y plays no part.
		boolean stranded = isStranded(true, transform.getPosition().x, transform.getPosition().z);
		Transform target = this.landing.apply(world, event.getPlayerRef().getUuid(),
			stranded ? null : transform.getTransform());
		// A null from Landing leaves the player where they connected, and nothing is logged.
		if (target == null) return event;

		this.logger
			.at(Level.INFO)
			.log("Player %s came back from the removed world %s to %s%s; moved to %s",
				event.getPlayerRef().getUsername(),
				lastWorld,
				transform.getPosition(),
				stranded ? " outside the temple" : "",
				target.getPosition());
		// Writes the target into the holder; the event object is returned unchanged.
		SpawnUtil.applyTransform(holder, target);
		return event;
	}

	/**
	 * A player is stranded when their last world is gone and their position
	 * lies outside the protected land area.
	 */
	boolean isStranded(boolean lastWorldGone, double x, double z) {
		// Returns false whenever lastWorldGone is false. Otherwise it is true only when
		// TempleProtectionManager reports (x, z) outside the protected land area.
		return lastWorldGone && !this.protectionManager.isInProtectedLandArea(x, z);
	}
}
