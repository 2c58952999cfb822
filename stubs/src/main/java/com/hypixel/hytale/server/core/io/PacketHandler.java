/* Stand-in for the game server's API, not the server itself: one client connection's packet side: sends through the outbound filters and records what was sent. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;

import java.util.ArrayList;
import java.util.List;

/** There is no wire: a packet "sent" is appended to {@link #getSentPackets()}. */
public class PacketHandler {
    private final List<Packet> sent = new ArrayList<>();

    /** Runs the outbound filters; unless one of them returns true (drops it), sends the packet. */
    public void write(Packet packet) {
        if (!PacketAdapters.filterOutbound(this, packet)) {
            writeNoCache(packet);
        }
    }

    /** Sends the packet as it is, past the outbound filters. */
    public void writeNoCache(Packet packet) {
        synchronized (sent) {
            sent.add(packet);
        }
    }

    /** A packet arriving from the client: the inbound watchers see it. */
    public void receive(Packet packet) {
        PacketAdapters.filterInbound(this, packet);
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet> getSentPackets() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
