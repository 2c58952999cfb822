/* Stand-in for the game server's API, not the server itself: a message exchanged with a client. */
package com.hypixel.hytale.protocol;

public interface Packet {
}
