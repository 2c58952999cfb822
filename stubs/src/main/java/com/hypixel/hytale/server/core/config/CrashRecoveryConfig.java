/* Stand-in for the game server's API, not the server itself: a world's crash recovery settings (saved as the CrashRecovery document). */
package com.hypixel.hytale.server.core.config;

/** Carries no settings the stand-in uses; its presence in a WorldConfig is what is recorded. */
public class CrashRecoveryConfig {
}
