/* Stand-in for the game server's API, not the server itself: a named command with subcommands, a permission and usage text. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {

    private final String name;
    private final String description;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private AbstractCommand parent;
    private String permission;
    private boolean allowsExtraArguments;

    protected AbstractCommand(String name, String description) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /** Only senders holding {@code permission} may run this command (or anything below it). */
    protected void requirePermission(String permission) {
        this.permission = permission;
    }

    /** Whether {@code sender} may run this command; no required permission means everyone may. */
    public boolean hasPermission(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** Lets words that match no subcommand reach this command instead of being refused. */
    protected void setAllowsExtraArguments(boolean allows) {
        this.allowsExtraArguments = allows;
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    public void addSubCommand(AbstractCommand command) {
        if (command.parent != null || subCommands.putIfAbsent(command.name, command) != null) {
            throw new IllegalArgumentException("Subcommand already added: " + command.name);
        }
        command.parent = this;
    }

    /** Subcommands by name, in the order they were added. */
    public Map<String, AbstractCommand> getSubCommands() {
        return Collections.unmodifiableMap(subCommands);
    }

    /** The words that reach this command from the root, e.g. {@code "ft phasing reset"}. */
    public String getFullyQualifiedName() {
        return parent == null ? name : parent.getFullyQualifiedName() + " " + name;
    }

    /**
     * This command and the subcommands {@code sender} may run, one per line with their
     * descriptions; {@code fullyQualified} writes each subcommand as its whole command line.
     */
    public Message getUsageShort(CommandSender sender, boolean fullyQualified) {
        StringBuilder out = new StringBuilder("/" + getFullyQualifiedName() + " - " + description);
        for (AbstractCommand sub : subCommands.values()) {
            if (sub.hasPermission(sender)) {
                out.append("\n  ").append(fullyQualified ? "/" + sub.getFullyQualifiedName() : sub.name)
                        .append(" - ").append(sub.description);
            }
        }
        return Message.raw(out.toString());
    }

    /** The usage sent when a line cannot run this command. */
    public Message getUsageString(CommandSender sender) {
        return getUsageShort(sender, true);
    }

    /** Runs this command for one routed line; the future completes when its work is done. */
    protected abstract CompletableFuture<Void> run(CommandContext ctx);
}
