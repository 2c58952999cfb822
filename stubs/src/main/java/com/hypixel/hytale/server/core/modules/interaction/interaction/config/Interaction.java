/* Stand-in for the game server's API, not the server itself: a configured interaction step, decoded by its registered type name and run for an entity. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.bson.BsonDocument;

public abstract class Interaction {
    /** Every interaction type by name; a definition names its type under "Type". */
    public static final BuilderCodecMapCodec<Interaction> CODEC = new BuilderCodecMapCodec<>("Type");

    /** The side that supplies this interaction's outcome; the client unless a type says otherwise. */
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Client;
    }

    /**
     * Runs the first step, writing the outcome into the context's state: as the server does it,
     * or ({@code simulate}) as the client predicts it.
     */
    protected abstract void runFirst(InteractionType type, InteractionContext context,
            CooldownHandler cooldownHandler, boolean simulate);

    /** Decodes a definition such as {@code {"Type": "Name", ...}} with the type registered under that name. */
    public static Interaction fromJson(String json) {
        return CODEC.decode(BsonDocument.parse(json));
    }

    /**
     * Runs this interaction for the entity on the target block (may be null), as the server does
     * when a player uses it: on the entity's world thread, then applies the edits it buffered.
     * Completes with the final state, or exceptionally if the interaction threw.
     */
    public CompletableFuture<InteractionState> run(InteractionType type, Ref<EntityStore> entity,
            @Nullable BlockPosition target) {
        return start(type, entity, target, false);
    }

    /** Like {@link #run} but runs the client's prediction of the first step. */
    public CompletableFuture<InteractionState> simulate(InteractionType type, Ref<EntityStore> entity,
            @Nullable BlockPosition target) {
        return start(type, entity, target, true);
    }

    private CompletableFuture<InteractionState> start(InteractionType type, Ref<EntityStore> entity,
            BlockPosition target, boolean simulate) {
        CompletableFuture<InteractionState> result = new CompletableFuture<>();
        EntityStore entityStore = entity.getStore().getExternalData();
        entityStore.getWorld().execute(() -> {
            try {
                if (!entity.isValid()) {
                    throw new IllegalStateException("Entity is no longer in its world: " + entity);
                }
                CommandBuffer<EntityStore> buffer = new CommandBuffer<>(entity.getStore());
                InteractionContext context = new InteractionContext(entity, buffer, target);
                runFirst(type, context, new CooldownHandler(), simulate);
                buffer.apply();
                result.complete(context.getState().state);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }
}
