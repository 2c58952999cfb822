/*
 * Defines an instant interaction that passes or fails by comparing a progression level with a
 * configured threshold. The codec reads Key, which must be non-null, Level, which defaults to 1,
 * and Exact, which defaults to false, and each can be inherited from a parent definition. firstRun
 * asks TempleLabState for the level using the interacting entity, its world, the target block and
 * the key, then sets the interaction state to Finished or Failed.
 */
package com.talnerex.forgottentemple.lab;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Succeeds while a Goblin Lab progression key reached the given level, failing otherwise.
 *
 * <p>By default the level must be at least the configured one; with {@code Exact} it must match.
 * The level is read through {@link TempleLabState}.</p>
 */
public class TempleLabConditionInteraction extends SimpleInstantInteraction {

    public static final String ID = "ForgottenTemple_LabCondition";
    public static final BuilderCodec<TempleLabConditionInteraction> CODEC = BuilderCodec.builder(
                    TempleLabConditionInteraction.class, TempleLabConditionInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Succeeds while the Goblin Lab progression key is at least (or exactly) the "
                    + "given level. In the Forgotten Temple world the level comes from the lab itself, "
                    + "elsewhere from the game flag.")
            .appendInherited(new KeyedCodec<>("Key", Codec.STRING), (o, v) -> o.key = v, o -> o.key,
                    (o, p) -> o.key = p.key)
            .addValidator(Validators.nonNull())
            .add()
            .appendInherited(new KeyedCodec<>("Level", Codec.INTEGER), (o, v) -> o.level = v,
                    o -> o.level, (o, p) -> o.level = p.level)
            .add()
            .appendInherited(new KeyedCodec<>("Exact", Codec.BOOLEAN), (o, v) -> o.exact = v,
                    o -> o.exact, (o, p) -> o.exact = p.exact)
            .add()
            .build();

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Latched off if the API is unsupported; the level is then treated as 0. */
    private static volatile boolean disabled;

    private String key;
    private int level = 1;

    /** Match exactly instead of "at least". */
    private boolean exact = false;

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Starts at 0 so that a disabled lookup still gives a result: it fails against the default
        // Level 1 and passes against Level 0.
        int value = 0;
        if (!disabled) {
            try {
                value = TempleLabState.getLevel(
                        context.getEntity(),
                        context.getCommandBuffer().getExternalData().getWorld(),
                        context.getTargetBlock(),
                        key);
            } catch (LinkageError failure) {
                disabled = true;
                LOGGER.at(Level.WARNING).withCause(failure).log(
                        "Goblin Lab condition disabled: this server's augment or game flag API "
                                + "is not supported");
            }
        }
        // Example: a level of 3 against Level 2 passes by default, but fails with Exact, which
        // needs exactly 2.
        boolean passes = exact ? value == level : value >= level;
        context.getState().state = passes ? InteractionState.Finished : InteractionState.Failed;
    }

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Declares the server as the side that supplies this interaction's data.
        return WaitForDataFrom.Server;
    }
}
