/* Stand-in for the game server's API, not the server itself: the packet telling a client several cells of one section changed. */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.ToClientPacket;

/** Cell changes within the section at section coordinates x, y, z. */
public class ServerSetBlocks implements ToClientPacket {
    public int x;
    public int y;
    public int z;
    public SetBlockCmd[] cmds;
    /** 0 for the world's main chunk grid. */
    public int chunkGridNetworkId;

    public ServerSetBlocks(int x, int y, int z, SetBlockCmd[] cmds) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.cmds = cmds;
    }

    /** Shallow copy: the command array is shared with {@code other}. */
    public ServerSetBlocks(ServerSetBlocks other) {
        this(other.x, other.y, other.z, other.cmds);
        this.chunkGridNetworkId = other.chunkGridNetworkId;
    }
}
