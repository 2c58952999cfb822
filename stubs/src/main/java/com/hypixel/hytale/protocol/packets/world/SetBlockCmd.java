/* Stand-in for the game server's API, not the server itself: one cell change inside a ServerSetBlocks packet. */
package com.hypixel.hytale.protocol.packets.world;

/** A cell change; {@code index} is (y & 31) << 10 | (z & 31) << 5 | (x & 31) within the section. */
public class SetBlockCmd {
    public short index;
    public int blockId;
    public short filler;
    public byte rotation;

    public SetBlockCmd(short index, int blockId, short filler, byte rotation) {
        this.index = index;
        this.blockId = blockId;
        this.filler = filler;
        this.rotation = rotation;
    }

    public SetBlockCmd(SetBlockCmd other) {
        this(other.index, other.blockId, other.filler, other.rotation);
    }
}
