/* Stand-in for the game server's API, not the server itself: invoked on the entity placing a block; cancelling prevents the placement. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;

import org.joml.Vector3i;

public class PlaceBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;

    public PlaceBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    /** World position where the block would be placed. */
    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
