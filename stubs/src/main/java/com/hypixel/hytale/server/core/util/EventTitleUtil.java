/* Stand-in for the game server's API, not the server itself: sends event titles to one player or to everyone online. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.protocol.packets.interface_.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

public final class EventTitleUtil {

    private EventTitleUtil() {
    }

    /** Sends a {@link ShowEventTitle} packet to the player; {@code icon} may be null. */
    public static void showEventTitleToPlayer(PlayerRef player, Message primary, Message secondary,
                                              EventTitleStyle style, String icon, float duration,
                                              float fadeIn, float fadeOut) {
        player.getPacketHandler().write(new ShowEventTitle(primary, secondary, style, icon, duration, fadeIn, fadeOut));
    }

    /** Shows the title to every player in every world. */
    public static void showEventTitleToUniverse(Message primary, Message secondary, EventTitleStyle style,
                                                String icon, float duration, float fadeIn, float fadeOut) {
        for (World world : Universe.get().getWorlds().values()) {
            for (PlayerRef player : world.getPlayerRefs()) {
                showEventTitleToPlayer(player, primary, secondary, style, icon, duration, fadeIn, fadeOut);
            }
        }
    }
}
