/* Stand-in for the game server's API, not the server itself: the server console as a command sender (every permission; prints replies). */
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.util.ArrayList;
import java.util.List;

public final class ConsoleSender implements CommandSender {

    private final List<String> sent = new ArrayList<>();

    /** Prints the message as plain text and keeps it for {@link #sent()}. */
    @Override
    public void sendMessage(Message message) {
        String text = message.toPlainText();
        synchronized (sent) {
            sent.add(text);
        }
        System.out.println(text);
    }

    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Every message sent to this console so far, as plain text, oldest first. */
    public List<String> sent() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
