/* Stand-in for the game server's API, not the server itself: one command run (who sent it and the line as typed). */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class CommandContext {

    private final CommandSender sender;
    private final String input;

    public CommandContext(CommandSender sender, String input) {
        this.sender = sender;
        this.input = input;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The whole line as typed, without the leading slash, e.g. {@code "ft debug on"}. */
    public String getInputString() {
        return input;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    /** The sending player's entity, or null for a sender that is not a player (the console). */
    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef player ? player.getReference() : null;
    }
}
