/*
 * Shows a discovery title when a player becomes ready in a world that TempleProtectionManager
 * accepts as the temple. The world check runs on the event itself. The title is sent from a task
 * passed to world.execute, which reads the PlayerRef from the entity store.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.talnerex.forgottentemple.protection.TempleProtectionManager;

/**
 * Shows the Forgotten Temple discovery banner when a player becomes ready
 * inside the temple world.
 */
public final class TempleDiscoveryTitle {

	/**
	 * Translation keys resolved through Message.translation. The icon is passed to EventTitleUtil
	 * by file name.
	 */
	static final String TITLE_KEY = "server.instances.forgotten_temple.title";
	static final String SUBTITLE_KEY = "server.instances.forgotten_temple.subtitle";
	static final String ICON = "Forgotten_Temple.png";

	private final TempleProtectionManager protectionManager;

	public TempleDiscoveryTitle(TempleProtectionManager protectionManager) {
		this.protectionManager = protectionManager;
	}

	public void onPlayerReady(PlayerReadyEvent event) {
		World world = event.getPlayer().getWorld();
		if (world == null || !this.protectionManager.isTempleWorld(world)) return;

		Ref<EntityStore> ref = event.getPlayerRef();
		world.execute(() -> {
			// The ref is checked again inside the task, since the entity may be removed between
			// the event and the task running. An invalid ref or a missing PlayerRef shows nothing.
			if (!ref.isValid()) return;
			PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
			if (playerRef == null) return;

			EventTitleUtil.showEventTitleToPlayer(
					playerRef,
					Message.translation(TITLE_KEY),
					Message.translation(SUBTITLE_KEY),
					EventTitleStyle.Major,
					ICON,
					4.0F,
					1.5F,
					1.5F);
		});
	}
}
