/* Stand-in for the game server's API, not the server itself: a command whose body runs off the caller's thread and returns a future. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractAsyncCommand extends AbstractCommand {

    protected AbstractAsyncCommand(String name, String description) {
        super(name, description);
    }

    /** The command's body; runs on a pool thread, never on the thread that dispatched the line. */
    protected abstract CompletableFuture<Void> executeAsync(CommandContext ctx);

    /** Queues {@code task} on {@code world}'s thread; the future completes when it has run. */
    protected CompletableFuture<Void> runAsync(CommandContext ctx, Runnable task, World world) {
        return CompletableFuture.runAsync(task, world::execute);
    }

    @Override
    protected final CompletableFuture<Void> run(CommandContext ctx) {
        return CompletableFuture.supplyAsync(() -> executeAsync(ctx)).thenCompose(f -> f);
    }
}
