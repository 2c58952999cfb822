/* Stand-in for the game server's API, not the server itself: what one run of an interaction acts on (entity, edits, target block) and its outcome. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public final class InteractionContext {
    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final BlockPosition targetBlock;
    private final State state = new State();

    public InteractionContext(Ref<EntityStore> entity, CommandBuffer<EntityStore> commandBuffer,
            @Nullable BlockPosition targetBlock) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.targetBlock = targetBlock;
    }

    /** The entity running the interaction. */
    public Ref<EntityStore> getEntity() {
        return entity;
    }

    /** Reads go to the entity's store; edits are applied once the interaction step returns. */
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    /** The block the interaction was used on, or null. */
    @Nullable
    public BlockPosition getTargetBlock() {
        return targetBlock;
    }

    /** The outcome the interaction writes into. */
    public State getState() {
        return state;
    }

    /** The outcome of the run; starts NotFinished. */
    public static final class State {
        public InteractionState state = InteractionState.NotFinished;
    }
}
