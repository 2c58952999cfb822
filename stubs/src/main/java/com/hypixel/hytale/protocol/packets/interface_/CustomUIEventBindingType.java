/* Stand-in for the game server's API, not the server itself: the client gesture a UI event binding fires on. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    /** A control's value changed (checkbox, dropdown). */
    ValueChanged,
    /** A button was pressed. */
    Activating
}
