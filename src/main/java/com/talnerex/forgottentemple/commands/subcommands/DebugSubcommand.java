/*
 * Handles "/ft debug [on/off]" for admins. It takes the first word after "debug" in the raw input
 * and turns it into a target state, or into a toggle of the plugin's current debug flag when no
 * word is given. The change is written back through the plugin. Unrecognised words and requests
 * for the state already in force end early with a yellow message, so the setter is only called
 * when the flag really changes.
 */
package com.talnerex.forgottentemple.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.ForgottenTempleMod;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Toggle the plugin's verbose-debug flag.
 */
@SuppressWarnings("deprecation")
public class DebugSubcommand extends AbstractPlayerCommand {

    /**
     * Plugin instance through which the flag is both read and written.
     */
    private final ForgottenTempleMod plugin;
    private static final Color GREEN = new Color(0x55, 0xFF, 0x55);
    private static final Color RED = new Color(0xFF, 0x55, 0x55);
    private static final Color YELLOW = new Color(0xFF, 0xFF, 0x55);

    public DebugSubcommand(ForgottenTempleMod plugin) {
        super("debug", "Toggle debug logging");
        this.plugin = plugin;
        // The on/off word is not a declared argument, so extra arguments must be allowed; execute
        // reads the word from the raw input string instead.
        setAllowsExtraArguments(true);
        // Only senders holding this admin permission reach execute.
        requirePermission("forgottentemple.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData, @Nonnull World world) {

        // Parse on/off argument from raw input
        String state = parseStateArgument(ctx, "debug");
        // Read before deciding, so a bare "/ft debug" can flip it and an explicit word can be
        // compared against it.
        boolean currentEnabled = this.plugin.isDebugMode();
        boolean newEnabled;
        
        if (state == null) {
            // Toggle if no argument given
            newEnabled = !currentEnabled;
        } else if (state.equalsIgnoreCase("on") || state.equalsIgnoreCase("enable") || state.equalsIgnoreCase("true")) {
            // Matching ignores case, so "ON", "Enable" and "TRUE" all map to enabled.
            newEnabled = true;
        } else if (state.equalsIgnoreCase("off") || state.equalsIgnoreCase("disable") || state.equalsIgnoreCase("false")) {
            newEnabled = false;
        } else {
            // Any other word, e.g. "maybe", leaves the flag untouched and only prints usage.
            playerData.sendMessage(Message.raw("Usage: /ft debug [on/off]").color(YELLOW));
            return;
        }

        // Asking for the state already in force, e.g. "on" while enabled, reports it and returns
        // without calling the setter.
        if (newEnabled == currentEnabled) {
            playerData.sendMessage(Message.raw("Debug mode is already " + (currentEnabled ? "enabled" : "disabled") + ".").color(YELLOW));
            return;
        }

        // Apply the new state via the plugin's setter
        this.plugin.setDebugMode(newEnabled);

        if (newEnabled) {
            playerData.sendMessage(Message.raw("Debug mode enabled - verbose logging active.").color(GREEN));
        } else {
            playerData.sendMessage(Message.raw("Debug mode disabled.").color(RED));
        }
    }
    
    /**
     * Parse on/off argument from raw input string.
     */
    private String parseStateArgument(CommandContext ctx, String commandName) {
        // Finds the last occurrence of the command name in the lowercased input and cuts the text
        // after it from the original string, so the word keeps its case. For "ft debug On now"
        // this gives "On now", and the first whitespace-separated word "On" is returned.
        String input = ctx.getInputString();
        int cmdIndex = input.toLowerCase().lastIndexOf(commandName);
        if (cmdIndex >= 0) {
            String afterCmd = input.substring(cmdIndex + commandName.length()).trim();
            if (!afterCmd.isEmpty()) {
                // Return first word as state
                return afterCmd.split("\\s+")[0];
            }
        }
        // Null means no argument, which execute treats as a toggle.
        return null;
    }
}
