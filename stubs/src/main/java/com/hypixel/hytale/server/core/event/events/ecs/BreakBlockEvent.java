/* Stand-in for the game server's API, not the server itself: invoked on the entity breaking a block; cancelling keeps the block. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public class BreakBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;

    public BreakBlockEvent(Vector3i targetBlock, BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    /** World position of the block being broken. */
    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    /** The block's type, or null when unknown. */
    public BlockType getBlockType() {
        return blockType;
    }
}
