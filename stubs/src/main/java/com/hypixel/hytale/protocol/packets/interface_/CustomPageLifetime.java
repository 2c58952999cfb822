/* Stand-in for the game server's API, not the server itself: whether the player may close a custom page. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    /** The player may close the page; the page is then told through onDismiss. */
    CanDismiss
}
