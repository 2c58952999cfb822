/* Stand-in for the game server's API, not the server itself: the registered root commands and the line dispatcher. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    /** Registers a root command under its name; a name can be taken once. */
    public void register(AbstractCommand command) {
        if (commands.putIfAbsent(command.getName(), command) != null) {
            throw new IllegalArgumentException("Command already registered: /" + command.getName());
        }
    }

    public void unregister(AbstractCommand command) {
        commands.remove(command.getName(), command);
    }

    /**
     * Runs one line for {@code sender}: the first word picks the root command, each following
     * word that names a subcommand descends into it, and the deepest command reached runs if the
     * sender holds the permission of every command on the way and any words left over are
     * allowed. Refusals and failures are told to the sender. The future completes when the
     * command's work is done (exceptionally when it threw).
     */
    public CompletableFuture<Void> handleCommand(CommandSender sender, String line) {
        String input = line.strip();
        if (input.startsWith("/")) {
            input = input.substring(1).strip();
        }
        String[] words = input.split("\\s+");
        AbstractCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words[0]));
            return CompletableFuture.completedFuture(null);
        }
        List<AbstractCommand> path = new ArrayList<>(List.of(command));
        int next = 1;
        for (AbstractCommand sub; next < words.length
                && (sub = command.getSubCommands().get(words[next].toLowerCase(Locale.ROOT))) != null; next++) {
            command = sub;
            path.add(sub);
        }
        for (AbstractCommand step : path) {
            if (!step.hasPermission(sender)) {
                sender.sendMessage(Message.raw("You do not have permission to use /" + step.getFullyQualifiedName() + "."));
                return CompletableFuture.completedFuture(null);
            }
        }
        if (next < words.length && !command.allowsExtraArguments()) {
            String problem = command.getSubCommands().isEmpty() ? "Too many arguments" : "Unknown subcommand " + words[next];
            sender.sendMessage(Message.raw(problem + " for /" + command.getFullyQualifiedName() + ". Usage:\n")
                    .insert(command.getUsageString(sender)));
            return CompletableFuture.completedFuture(null);
        }
        AbstractCommand target = command;
        CompletableFuture<Void> result;
        try {
            result = target.run(new CommandContext(sender, input));
        } catch (RuntimeException e) {
            result = CompletableFuture.failedFuture(e);
        }
        return result.whenComplete((ok, error) -> {
            if (error != null) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                sender.sendMessage(Message.raw("Command /" + target.getFullyQualifiedName() + " failed: " + cause));
                System.err.println("Command failed: /" + target.getFullyQualifiedName());
                cause.printStackTrace();
            }
        });
    }
}
