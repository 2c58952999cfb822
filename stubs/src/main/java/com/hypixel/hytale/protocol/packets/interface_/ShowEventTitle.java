/* Stand-in for the game server's API, not the server itself: the packet that shows a big event title on a client's screen. */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.server.core.Message;

/** Title lines, style, optional icon file name, and display / fade-in / fade-out seconds. */
public record ShowEventTitle(Message primary, Message secondary, EventTitleStyle style, String icon,
                             float duration, float fadeIn, float fadeOut) implements ToClientPacket {
}
