/*
 * Builds one /ft subcommand per settings section, with a child command for each toggle in that
 * section. Both levels read their words from the raw input string instead of declared arguments.
 * The group looks for a word after its own name to report an unknown option, and each option looks
 * for a state word after the group and option names. Toggles are read and written only through
 * their on predicate and set function against the plugin, and each reply is colored by the state.
 */
package com.talnerex.forgottentemple.commands;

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
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * {@code /ft <group>}: one settings section. Each option is a subcommand that
 * sets or flips it; without an option the section's options are listed with
 * their current state colored.
 */
public class OptionGroupCommand extends AbstractPlayerCommand {

    /** Admin permission. */
    static final String PERMISSION = "forgottentemple.admin";

    /**
     * Green marks on, red marks off or errors, yellow marks hints and no-op replies, and aqua
     * marks the list heading.
     */
    private static final Color GREEN = new Color(0x55, 0xFF, 0x55);
    private static final Color RED = new Color(0xFF, 0x55, 0x55);
    private static final Color YELLOW = new Color(0xFF, 0xFF, 0x55);
    private static final Color AQUA = new Color(0x55, 0xFF, 0xFF);

    private final ForgottenTempleMod plugin;
    private final TempleSettings.Section section;

    public OptionGroupCommand(ForgottenTempleMod plugin, TempleSettings.Section section) {
        super(section.group(), section.title() + " options: /ft " + section.group() + " <option> [on|off]");
        this.plugin = plugin;
        this.section = section;
        setAllowsExtraArguments(true); // unknown option names reach execute and are reported

        requirePermission(PERMISSION);

        for (TempleSettings.Toggle toggle : TempleSettings.options(section)) {
            addSubCommand(new OptionCommand(plugin, toggle));
        }
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData,
                           @Nonnull World world) {
        // Example: "ft <group> foo" yields foo, which is reported before the list; "ft <group>"
        // yields null, so only the list is sent.
        String unknown = tokenAfter(ctx.getInputString(), section.group());
        if (unknown != null) {
            playerData.sendMessage(Message.raw("Unknown option: " + unknown).color(RED));
        }
        sendOptions(playerData, plugin, section);
    }

    /** Lists a section with each option colored by its current state. */
    static void sendOptions(PlayerRef player, ForgottenTempleMod plugin, TempleSettings.Section section) {
        player.sendMessage(Message.raw(
                        section.title() + " options (/ft " + section.group() + " <option> [on|off]):")
                .color(AQUA));

        for (TempleSettings.Toggle toggle : TempleSettings.options(section)) {
            // The state is read from the plugin on every call, so the list reflects the current
            // settings.
            boolean on = toggle.on().test(plugin);
            player.sendMessage(Message.raw(
                            "  " + toggle.option() + ": " + (on ? "ON" : "OFF") + " - " + toggle.label())
                    .color(on ? GREEN : RED));
        }

        if (section == TempleSettings.Section.PHASING) {
            player.sendMessage(Message.raw(
                            "  /ft phasing reset <player> | status [player] - Goblin Lab progress")
                    .color(YELLOW));
        }
    }

    /** The token after the first occurrence of {@code word}, or null when none. */
    static String tokenAfter(String input, String word) {
        // The loop stops one short of the end so tokens[i + 1] always exists; a matching word in
        // last place yields null. Matching ignores case and takes the first occurrence.
        String[] tokens = input.trim().split("\\s+");
        for (int i = 0; i < tokens.length - 1; i++) {
            if (tokens[i].equalsIgnoreCase(word)) {
                return tokens[i + 1];
            }
        }
        return null;
    }

    /** The token after the group and option words, or null when none. */
    static String stateToken(String input, String group, String option) {
        String[] tokens = input.trim().split("\\s+");
        // Stops two short of the end so tokens[i + 2] exists. Example: "ft <group> <option> off"
        // returns off; with nothing after the option it returns null, which parseState treats as a
        // flip.
        for (int i = 0; i < tokens.length - 2; i++) {
            if (tokens[i].equalsIgnoreCase(group) && tokens[i + 1].equalsIgnoreCase(option)) {
                return tokens[i + 2];
            }
        }
        return null;
    }

    /** Applies one toggle; the state word after its name is read from the raw input. */
    static final class OptionCommand extends AbstractPlayerCommand {

        private final ForgottenTempleMod plugin;
        private final TempleSettings.Toggle toggle;

        OptionCommand(ForgottenTempleMod plugin, TempleSettings.Toggle toggle) {
            super(toggle.option(), toggle.label());
            this.plugin = plugin;
            this.toggle = toggle;
            setAllowsExtraArguments(true); // the state word is read from the raw input

            requirePermission(PERMISSION);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData,
                               @Nonnull World world) {
            // The current state is needed both to turn a bare command into a flip and to detect a
            // no-op.
            boolean current = toggle.on().test(plugin);

            Boolean wanted = parseState(
                    stateToken(ctx.getInputString(), toggle.section().group(), toggle.option()), current);
            if (wanted == null) {
                playerData.sendMessage(
                        Message.raw("Usage: /ft " + toggle.command() + " [on|off]").color(YELLOW));
                return;
            }

            // A no-op request returns before set is called, so nothing is written when the value
            // would not change.
            if (wanted == current) {
                playerData.sendMessage(Message.raw(
                                "/ft " + toggle.command() + " is already " + (current ? "on" : "off") + ".")
                        .color(YELLOW));
                return;
            }

            toggle.set().accept(plugin, wanted);
            playerData.sendMessage(Message.raw(wanted ? toggle.onText() : toggle.offText())
                    .color(wanted ? GREEN : RED));
        }

        /** No argument flips the value; on/off, true/false and enable/disable are accepted; anything else is null. */
        static Boolean parseState(String state, boolean current) {
            if (state == null) {
                return !current;
            }
            // Locale.ROOT keeps lowercasing independent of the server's default locale, so "ON"
            // and "Disable" match; words like yes or 1 give null and the usage hint.
            return switch (state.toLowerCase(Locale.ROOT)) {
                case "true", "on", "enable" -> true;
                case "false", "off", "disable" -> false;
                default -> null;
            };
        }
    }
}
