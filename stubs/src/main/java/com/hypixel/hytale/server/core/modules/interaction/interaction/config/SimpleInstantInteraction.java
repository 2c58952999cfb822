/* Stand-in for the game server's API, not the server itself: an interaction decided in its first run. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** A run that leaves the state NotFinished ends Finished: an instant interaction never waits. */
public abstract class SimpleInstantInteraction extends Interaction {
    /** Parent codec of every instant interaction type; it has no fields of its own. */
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.abstractBuilder(SimpleInstantInteraction.class).build();

    /** The server's run: sets the context's state to Finished or Failed. */
    protected abstract void firstRun(InteractionType type, InteractionContext context,
            CooldownHandler cooldownHandler);

    /** The client's prediction of firstRun; by default it predicts nothing and the step finishes. */
    protected void simulateFirstRun(InteractionType type, InteractionContext context,
            CooldownHandler cooldownHandler) {
    }

    @Override
    protected final void runFirst(InteractionType type, InteractionContext context,
            CooldownHandler cooldownHandler, boolean simulate) {
        if (simulate) {
            simulateFirstRun(type, context, cooldownHandler);
        } else {
            firstRun(type, context, cooldownHandler);
        }
        if (context.getState().state == InteractionState.NotFinished) {
            context.getState().state = InteractionState.Finished;
        }
    }
}
