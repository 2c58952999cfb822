/* Stand-in for the game server's API, not the server itself: a window opened on a block (a bench, a chest...). */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

public class BlockWindow extends Window {
    private final int x;
    private final int y;
    private final int z;
    private final BlockType blockType;

    public BlockWindow(int x, int y, int z, BlockType blockType) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockType = blockType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockType getBlockType() {
        return blockType;
    }
}
