/* Stand-in for the game server's API, not the server itself: a plugin's command registrations with the command manager. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandRegistry {
    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
        commands.add(command);
    }

    /** Takes back what was registered here. */
    public void unregisterAll() {
        commands.forEach(CommandManager.get()::unregister);
        commands.clear();
    }
}
