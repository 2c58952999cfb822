/* Stand-in for the game server's API, not the server itself: how a looked-up name is compared to a player's name. */
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE;

    /** Whether {@code name} matches the {@code query} under this rule. */
    public boolean matches(String name, String query) {
        return name != null && query != null && name.equalsIgnoreCase(query);
    }
}
