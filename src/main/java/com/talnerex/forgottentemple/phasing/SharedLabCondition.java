/*
 * Interaction step that gates on the world's phasing state. On its first run it resolves the world
 * from the interaction's command buffer and marks the interaction Failed when Phasing.isActive
 * reports true, and Finished otherwise. It holds no state of its own, and its codec adds no fields
 * beyond those inherited from SimpleInstantInteraction.CODEC.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

// Interaction condition that succeeds only while the lab is shared, i.e. unless Phasing is
// active in this world.
public class SharedLabCondition extends SimpleInstantInteraction {
    public static final String ID = "ForgottenTemple_SharedLab";

    public static final BuilderCodec<SharedLabCondition> CODEC = BuilderCodec.builder(
            SharedLabCondition.class, SharedLabCondition::new, SimpleInstantInteraction.CODEC)
        .documentation("Succeeds unless Forgotten Temple phasing is active in this world (the lab is shared).")
        .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // The command buffer's external data is the entity store, which is the route to the world
        // used here.
        World world = context.getCommandBuffer().getExternalData().getWorld();
        context.getState().state = Phasing.isActive(world)
            ? InteractionState.Failed : InteractionState.Finished;
    }

    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // Declares that the result comes from the server, where the phasing state is read.
        return WaitForDataFrom.Server;
    }
}
