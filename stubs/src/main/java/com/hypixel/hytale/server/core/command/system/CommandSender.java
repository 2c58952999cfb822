/* Stand-in for the game server's API, not the server itself: whoever runs a command (the console or a player). */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {

    /** Delivers a reply to the sender. */
    void sendMessage(Message message);

    /** Whether the sender holds {@code permission}. */
    boolean hasPermission(String permission);
}
