/* Stand-in for the game server's API, not the server itself: looks at a packet passing a connection; true drops it. */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

@FunctionalInterface
public interface PacketFilter {
    /** True when the packet must not go further (the filter dropped or handled it). */
    boolean test(PacketHandler handler, Packet packet);
}
