/* Stand-in for the game server's API, not the server itself: the packet telling a client one block changed. */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.ToClientPacket;

/** One block change at world coordinates. */
public class ServerSetBlock implements ToClientPacket {
    public int x;
    public int y;
    public int z;
    public int blockId;
    public short filler;
    public byte rotation;
    /** 0 for the world's main chunk grid. */
    public int chunkGridNetworkId;

    public ServerSetBlock(int x, int y, int z, int blockId, short filler, byte rotation) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockId = blockId;
        this.filler = filler;
        this.rotation = rotation;
    }

    public ServerSetBlock(ServerSetBlock other) {
        this(other.x, other.y, other.z, other.blockId, other.filler, other.rotation);
        this.chunkGridNetworkId = other.chunkGridNetworkId;
    }
}
