/* Stand-in for the game server's API, not the server itself: the look of an on-screen event title. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum EventTitleStyle {
    Default,
    Major
}
