/* Stand-in for the game server's API, not the server itself: a command only a player can run, executed on that player's world thread. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    /** The command's body, on the world thread of the player who ran it. */
    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    @Override
    protected final CompletableFuture<Void> run(CommandContext ctx) {
        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw("/" + getFullyQualifiedName() + " can only be run by a player in a world."));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            // The entity may have left the world between the line and this task.
            PlayerRef playerRef = ref.isValid() ? store.getComponent(ref, PlayerRef.getComponentType()) : null;
            if (playerRef == null) {
                ctx.sendMessage(Message.raw("/" + getFullyQualifiedName() + ": you are no longer in a world."));
                return;
            }
            execute(ctx, store, ref, playerRef, world);
        }, world::execute);
    }
}
