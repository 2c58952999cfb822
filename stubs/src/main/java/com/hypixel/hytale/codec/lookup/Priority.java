/* Stand-in for the game server's API, not the server itself: precedence of a registration in a codec map. */
package com.hypixel.hytale.codec.lookup;

/** A higher level wins when two registrations use the same type name. */
public record Priority(int level) {
    public static final Priority DEFAULT = new Priority(0);
}
