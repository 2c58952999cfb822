/*
 * Lets an interaction chain branch on whether per-player phasing is active in the acting entity's
 * world. The interaction finishes when phasing is on and fails otherwise, so the chain's Failed
 * branch handles worlds without phasing. CraftGate.register registers its codec under ID.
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

/**
 * Interaction that finishes while per-player phasing is active in the entity's world and fails
 * otherwise, so the Failed branch runs the shared chain.
 */
public class CraftPhasedInteraction extends SimpleInstantInteraction {

    /**
     * This string is the key under which CraftGate.register registers the codec, so assets must
     * use it unchanged.
     */
    public static final String ID = "ForgottenTemple_Phased";

    /**
     * The codec builds on SimpleInstantInteraction.CODEC and adds no fields of its own, so only
     * inherited settings are read.
     */
    public static final BuilderCodec<CraftPhasedInteraction> CODEC =
            BuilderCodec.builder(
                            CraftPhasedInteraction.class,
                            CraftPhasedInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .documentation(
                            "Succeeds only while Forgotten Temple per-player phasing is active in the temple world; fails otherwise so Failed runs the shared chain.")
                    .build();

    @Override
    protected void firstRun(
            @Nonnull final InteractionType type,
            @Nonnull final InteractionContext context,
            @Nonnull final CooldownHandler cooldownHandler) {
        World world = context.getCommandBuffer().getExternalData().getWorld();
        // The outcome is decided once, on the first run, from the world's current phasing state.
        context.getState().state = Phasing.isActive(world) ? InteractionState.Finished : InteractionState.Failed;
    }

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // The outcome is computed on the server, so no client data is awaited.
        return WaitForDataFrom.Server;
    }
}
