/*
 * Handles "/ft time [value]" for admins. The first word after "time" is normalised into one of
 * four results: a preset word ("instance", "day", "night"), a clock string such as "18:00", an
 * empty string meaning unfreeze, or null meaning invalid. With no word, the command only shows the
 * current frozen time and usage. Otherwise it stores the normalised value through
 * plugin.setFreezeTime, with null for unfreeze, and confirms using a display label.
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
 * Set frozen time of day (day, night, morning, evening, or custom HH:MM).
 */
@SuppressWarnings("deprecation")
public class TimeSubcommand extends AbstractPlayerCommand {

    private final ForgottenTempleMod plugin;
    private static final Color GREEN = new Color(0x55, 0xFF, 0x55);
    private static final Color RED = new Color(0xFF, 0x55, 0x55);
    private static final Color YELLOW = new Color(0xFF, 0xFF, 0x55);
    private static final Color AQUA = new Color(0x55, 0xFF, 0xFF);

    public TimeSubcommand(ForgottenTempleMod plugin) {
        super("time", "Set frozen time (day/night/HH:MM/none)");
        this.plugin = plugin;
        setAllowsExtraArguments(true);
        requirePermission("forgottentemple.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData, @Nonnull World world) {

        // Parse time argument from raw input
        String timeArg = parseTimeArgument(ctx, "time");
        // No argument makes this a query: nothing is changed and the method returns after
        // printing.
        if (timeArg == null || timeArg.isEmpty()) {
            // Show current time
            String current = this.plugin.getFreezeTime();
            if (current != null && !current.isEmpty()) {
                // Shows the stored value as is, e.g. "day" rather than "day (12:00)".
                playerData.sendMessage(Message.raw("Frozen time: " + current).color(AQUA));
            } else {
                playerData.sendMessage(Message.raw("Time is not frozen (dynamic).").color(AQUA));
            }
            playerData.sendMessage(Message.raw("Usage: /ft time [instance/day/night/morning/evening/HH:MM/none]").color(YELLOW));
            return;
        }

        String normalizedTime = normalizeTime(timeArg);
        // Null comes only from normalizeTime's fall-through for unrecognised input, e.g. "25:00"
        // or "lunch".
        if (normalizedTime == null) {
            playerData.sendMessage(Message.raw("Invalid time format: " + timeArg).color(RED));
            playerData.sendMessage(Message.raw("Valid options: instance, day, night, morning, evening, HH:MM (e.g. 14:30), none").color(YELLOW));
            return;
        }

        // The empty string is the unfreeze marker; it is stored as null, which StatusSubcommand
        // and the query branch above display as dynamic.
        if (normalizedTime.isEmpty()) {
            this.plugin.setFreezeTime(null);
            playerData.sendMessage(Message.raw("Time unfrozen - time is now dynamic.").color(GREEN));
        } else {
            // The normalised value is stored, not the typed word, so "dusk" is saved as "18:00".
            this.plugin.setFreezeTime(normalizedTime);
            String displayTime = getDisplayTime(normalizedTime);
            playerData.sendMessage(Message.raw("Time frozen to: " + displayTime).color(GREEN));
        }
    }

    /**
     * Normalize time input to a valid time value.
     * Returns empty string for "none", null for invalid input.
     */
    private String normalizeTime(String input) {
        if (input == null) {
            return null;
        }
        // Presets are matched in lowercase, so "Noon" and "NOON" both give "day".
        String lower = input.toLowerCase();
        
        // Handle presets
        switch (lower) {
            case "instance", "default", "vanilla" -> {
                return "instance";
            }
            case "day", "noon", "midday" -> {
                return "day";
            }
            case "night", "midnight" -> {
                return "night";
            }
            case "morning", "dawn", "sunrise" -> {
                // Morning and evening become clock strings rather than preset words, so the status
                // view shows them as plain times.
                return "6:00";
            }
            case "evening", "dusk", "sunset" -> {
                return "18:00";
            }
            case "none", "off", "disable", "dynamic", "unfreeze" -> {
                // The empty string tells execute to unfreeze instead of storing a value.
                return "";
            }
            default -> {}
        }
        
        // Validate HH:MM format
        if (input.matches("\\d{1,2}:\\d{2}")) {
            String[] parts = input.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            // The range check catches inputs the pattern allows, e.g. "24:00" or "12:60". An
            // accepted input is returned exactly as typed, so "07:05" stays "07:05".
            if (hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
                return input;
            }
        }
        
        // Invalid
        return null;
    }

    /**
     * Get display format for a normalized time value.
     */
    private String getDisplayTime(String time) {
        // Only the three preset words get a clock label; anything else, e.g. "18:00", is shown as
        // stored.
        if ("instance".equalsIgnoreCase(time)) {
            return "instance default (08:00)";
        }
        if ("day".equalsIgnoreCase(time)) {
            return "day (12:00)";
        }
        if ("night".equalsIgnoreCase(time)) {
            return "night (03:00)";
        }
        return time;
    }
    
    /**
     * Parse time argument from raw input string.
     */
    private String parseTimeArgument(CommandContext ctx, String commandName) {
        // Same extraction as in DebugSubcommand: for "ft time 14:30 now", the text after the last
        // "time" is "14:30 now" and "14:30" is returned. The result is null when nothing follows.
        String input = ctx.getInputString();
        int cmdIndex = input.toLowerCase().lastIndexOf(commandName);
        if (cmdIndex >= 0) {
            String afterCmd = input.substring(cmdIndex + commandName.length()).trim();
            if (!afterCmd.isEmpty()) {
                // Return first word as time argument
                return afterCmd.split("\\s+")[0];
            }
        }
        return null;
    }
}
