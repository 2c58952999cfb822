/* Stand-in for the game server's API, not the server itself: the cooldowns of the entity running an interaction. */
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Handed to every interaction step; the plugin keeps its own cooldowns and calls nothing on it. */
public final class CooldownHandler {
}
