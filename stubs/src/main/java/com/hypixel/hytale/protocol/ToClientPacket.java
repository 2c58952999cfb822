/* Stand-in for the game server's API, not the server itself: a packet the server sends to a client. */
package com.hypixel.hytale.protocol;

public interface ToClientPacket extends Packet {
}
