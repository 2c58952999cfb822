/* Stand-in for the game server's API, not the server itself: the registered outbound packet filters and inbound packet watchers. */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketAdapters {
    private static final List<PacketFilter> OUTBOUND = new CopyOnWriteArrayList<>();
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    /** Sees the packets a player sends to the server. */
    @FunctionalInterface
    public interface PlayerPacketWatcher {
        void accept(PlayerRef player, Packet packet);
    }

    private PacketAdapters() {
    }

    public static PacketFilter registerOutbound(PacketFilter filter) {
        OUTBOUND.add(filter);
        return filter;
    }

    /** Throws IllegalArgumentException when the filter is not registered. */
    public static void deregisterOutbound(PacketFilter filter) {
        if (!OUTBOUND.remove(filter)) throw new IllegalArgumentException("Outbound filter not registered");
    }

    /** Registers a watcher of players' inbound packets; the returned filter deregisters it. */
    public static PacketFilter registerInbound(PlayerPacketWatcher watcher) {
        PacketFilter filter = (handler, packet) -> {
            if (handler instanceof GamePacketHandler game) watcher.accept(game.getPlayerRef(), packet);
            return false;
        };
        INBOUND.add(filter);
        return filter;
    }

    /** Throws IllegalArgumentException when the filter is not registered. */
    public static void deregisterInbound(PacketFilter filter) {
        if (!INBOUND.remove(filter)) throw new IllegalArgumentException("Inbound filter not registered");
    }

    /** Runs the outbound filters in registration order; true as soon as one drops the packet. */
    public static boolean filterOutbound(PacketHandler handler, Packet packet) {
        for (PacketFilter filter : OUTBOUND) {
            if (filter.test(handler, packet)) return true;
        }
        return false;
    }

    /** Runs the inbound filters; true as soon as one drops the packet. */
    public static boolean filterInbound(PacketHandler handler, Packet packet) {
        for (PacketFilter filter : INBOUND) {
            if (filter.test(handler, packet)) return true;
        }
        return false;
    }
}
