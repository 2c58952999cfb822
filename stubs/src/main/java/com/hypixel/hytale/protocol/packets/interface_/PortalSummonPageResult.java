/* Stand-in for the game server's API, not the server itself: the client's answer on the portal summon page. */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

/** Sent by a client when it closes the portal summon page; {@code summon} is true when it confirmed. */
public class PortalSummonPageResult implements Packet {
    public boolean summon;

    public PortalSummonPageResult(boolean summon) {
        this.summon = summon;
    }
}
