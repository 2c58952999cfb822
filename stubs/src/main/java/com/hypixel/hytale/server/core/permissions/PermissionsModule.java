/* Stand-in for the game server's API, not the server itself: the permissions granted to players (the console holds all, see ConsoleSender). */
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A player holds exactly what was granted. A grant ending in {@code .*} covers every permission
 * below it ({@code a.*} covers {@code a.b} and {@code a.b.c}); {@code *} covers all.
 */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public void grant(UUID player, String permission) {
        granted.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public void revoke(UUID player, String permission) {
        Set<String> set = granted.get(player);
        if (set != null) set.remove(permission);
    }

    public boolean hasPermission(UUID player, String permission) {
        Set<String> set = player == null ? null : granted.get(player);
        if (set == null) return false;
        if (set.contains(permission) || set.contains("*")) return true;
        for (int dot = permission.lastIndexOf('.'); dot > 0; dot = permission.lastIndexOf('.', dot - 1)) {
            if (set.contains(permission.substring(0, dot) + ".*")) return true;
        }
        return false;
    }

    /** {@link #hasPermission(UUID, String)}, or {@code defaultValue} when it was not granted. */
    public boolean hasPermission(UUID player, String permission, boolean defaultValue) {
        return hasPermission(player, permission) || defaultValue;
    }
}
