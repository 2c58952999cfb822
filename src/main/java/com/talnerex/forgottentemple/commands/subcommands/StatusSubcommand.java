/*
 * Prints a read-only summary of every temple setting to the admin who ran the command. Boolean
 * options come from TempleSettings: each section in enum order gets a header, then one ON/OFF line
 * per toggle evaluated against the plugin. After that come the value settings (forced weather,
 * frozen time, both layouts) as gray lines, the debug flag as an ON/OFF line, and a fixed command
 * reference. Nothing is changed.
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
import com.talnerex.forgottentemple.settings.TempleSettings;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Show current temple status - every setting and forced values.
 */
@SuppressWarnings("deprecation")
public class StatusSubcommand extends AbstractPlayerCommand {

    /**
     * Plugin instance queried for every displayed value.
     */
    private final ForgottenTempleMod plugin;
    private static final Color GOLD = new Color(0xFF, 0xAA, 0x00);
    private static final Color GREEN = new Color(0x55, 0xFF, 0x55);
    private static final Color RED = new Color(0xFF, 0x55, 0x55);
    private static final Color AQUA = new Color(0x55, 0xFF, 0xFF);
    private static final Color GRAY = new Color(0xAA, 0xAA, 0xAA);
    private static final Color WHITE = Color.WHITE;

    public StatusSubcommand(ForgottenTempleMod plugin) {
        super("status", "Show current temple settings");
        this.plugin = plugin;
        requirePermission("forgottentemple.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData, @Nonnull World world) {

        // The boolean toggles, grouped by section - one line per option's current state.
        playerData.sendMessage(Message.raw("=== Forgotten Temple Settings ===").color(GOLD));
        // Sections are walked in the order values() returns, so the display order follows the
        // enum's declaration order.
        for (TempleSettings.Section section : TempleSettings.Section.values()) {
            playerData.sendMessage(Message.raw(section.title()
                    + " (/ft " + section.group() + " <option> [on|off]):").color(AQUA));
            for (TempleSettings.Toggle toggle : TempleSettings.options(section)) {
                // toggle.on() is a predicate tested against the plugin, so each line reflects the
                // live value at the moment the command runs.
                sendSettingLine(playerData, "  " + toggle.option() + " - " + toggle.label(),
                        toggle.on().test(this.plugin));
            }
        }

        // Value-carrying settings that don't fit the two-state shape above (Other)
        playerData.sendMessage(Message.raw("Other:").color(AQUA));
        String weather = this.plugin.getForcedWeather();
        // Null and empty are both treated as unset and shown as "None (dynamic)".
        sendValueLine(playerData, "  Forced Weather", (weather != null && !weather.isEmpty()) ? weather : "None (dynamic)");
        String time = this.plugin.getFreezeTime();
        // A stored preset word is expanded by formatTime, e.g. "day" shows as "day (12:00)".
        sendValueLine(playerData, "  Frozen Time", (time != null && !time.isEmpty()) ? formatTime(time) : "None (dynamic)");
        // Layout of the existing temple world, if one has been created.
        String worldLayout = this.plugin.getTempleWorldLayout();
        // Only null counts as no world here; any non-null string is printed as returned.
        sendValueLine(playerData, "  Temple Layout", (worldLayout != null) ? worldLayout : "Not created yet");
        // The config setting itself - what a newly created temple world would get.
        sendValueLine(playerData, "  TempleLayout (config, new worlds)", this.plugin.getTempleLayout());

        // The debug flag uses the same green ON / red OFF format as the section toggles.
        sendSettingLine(playerData, "  Debug logging", this.plugin.isDebugMode());

        playerData.sendMessage(Message.raw("Commands:").color(GRAY));
        playerData.sendMessage(Message.raw("  /ft protect|spawn|world|npcs|phasing lists a group; add <option> [on|off] to change one").color(WHITE));
        playerData.sendMessage(Message.raw("  /ft weather [temple/sunny/rain/storm/snow/none|AssetName]").color(WHITE));
        playerData.sendMessage(Message.raw("  /ft time [instance/day/night/morning/evening/HH:MM/none]").color(WHITE));
        playerData.sendMessage(Message.raw("  /ft phasing reset <player> | status [player]").color(WHITE));
        playerData.sendMessage(Message.raw("  /ft reload | status | debug [on/off]").color(WHITE));
        playerData.sendMessage(Message.raw("  /ft or /ft settings opens the settings page").color(WHITE));
    }

    /**
     * Send a status line with ON/OFF indicator.
     */
    private void sendSettingLine(PlayerRef player, String name, boolean enabled) {
        // Green ON or red OFF, e.g. "  Debug logging: ON" in green.
        Color statusColor = enabled ? GREEN : RED;
        String status = enabled ? "ON" : "OFF";
        player.sendMessage(Message.raw(name + ": " + status).color(statusColor));
    }

    /**
     * Send a status line with a value.
     */
    private void sendValueLine(PlayerRef player, String name, String value) {
        // Value lines are always gray, whatever the value.
        player.sendMessage(Message.raw(name + ": " + value).color(GRAY));
    }

    /**
     * Format time value for display.
     */
    private String formatTime(String time) {
        // Uses the same labels as TimeSubcommand.getDisplayTime; clock strings such as "6:00" or
        // "14:30" are returned unchanged.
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
}
