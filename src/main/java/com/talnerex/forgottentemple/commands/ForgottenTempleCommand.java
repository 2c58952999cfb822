/*
 * Registers the root /ft command and builds its subcommand tree: a settings command, one option
 * group per settings section, and standalone weather, time, debug, reload and status commands. Run
 * without a subcommand, it opens the settings page for a player on that player's world thread and
 * sends the usage listing to a console sender. Extra words that reach the root are reported as an
 * unknown subcommand with close-match suggestions, so they never open the page.
 */
package com.talnerex.forgottentemple.commands;

import com.hypixel.hytale.common.util.StringUtil;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.ForgottenTempleMod;
import com.talnerex.forgottentemple.commands.subcommands.DebugSubcommand;
import com.talnerex.forgottentemple.commands.subcommands.PhasingAdminSubcommand;
import com.talnerex.forgottentemple.commands.subcommands.ReloadSubcommand;
import com.talnerex.forgottentemple.commands.subcommands.SettingsSubcommand;
import com.talnerex.forgottentemple.commands.subcommands.StatusSubcommand;
import com.talnerex.forgottentemple.commands.subcommands.TimeSubcommand;
import com.talnerex.forgottentemple.commands.subcommands.WeatherSubcommand;
import com.talnerex.forgottentemple.settings.TempleSettings;
import com.talnerex.forgottentemple.settings.TempleSettingsPage;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Entry point for Forgotten Temple commands.
 *
 * {@code /ft} from a player opens the settings page; from the console it lists
 * the subcommands. Subcommands change single settings from chat or the console
 * ({@code /ft phasing reset <player>}).
 */
public class ForgottenTempleCommand extends AbstractAsyncCommand {

    private final ForgottenTempleMod plugin;

    public ForgottenTempleCommand(ForgottenTempleMod plugin) {
        super("ft", "Forgotten Temple settings page; subcommands change single settings from chat or the console");

        this.plugin = plugin;

        requirePermission("forgottentemple.admin");
        // Lets unmatched words reach executeAsync, which reports them instead of opening the page.
        setAllowsExtraArguments(true);

        addSubCommand(new SettingsSubcommand(plugin));
        for (TempleSettings.Section section : TempleSettings.Section.values()) {
            OptionGroupCommand group = new OptionGroupCommand(plugin, section);
            // Only the phasing group gets the reset and status admin commands, nested as /ft
            // phasing reset and /ft phasing status.
            if (section == TempleSettings.Section.PHASING) {
                group.addSubCommand(new PhasingAdminSubcommand(PhasingAdminSubcommand.Kind.RESET));
                group.addSubCommand(new PhasingAdminSubcommand(PhasingAdminSubcommand.Kind.STATUS));
            }
            addSubCommand(group);
        }
        addSubCommand(new WeatherSubcommand(plugin));
        addSubCommand(new TimeSubcommand(plugin));
        addSubCommand(new DebugSubcommand(plugin));
        addSubCommand(new ReloadSubcommand(plugin));
        addSubCommand(new StatusSubcommand(plugin));
    }

    @Nonnull
    @Override
    public Message getUsageString(@Nonnull CommandSender sender) {
        return getUsageShort(sender, false);
    }

    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // Unknown subcommands are explicitly reported; typos must not silently open the page.
        String[] tokens = ctx.getInputString().trim().split("\\s+");
        // The first token is the command itself, so any second token is treated as the unknown
        // name. Example: "ft stationz" splits into [ft, stationz], and the reply lists up to five
        // subcommand names ranked by fuzzy distance to stationz, each on its own line as /<full
        // name> <subcommand>.
        if (tokens.length > 1) {
            String prefix = "\n/" + getFullyQualifiedName() + " ";
            ctx.sendMessage(Message.translation("server.commands.parsing.error.commandCollectionSubcommandNotFound")
                    .param("subcommand", tokens[1])
                    .param("suggestions", prefix + String.join(prefix,
                            StringUtil.sortByFuzzyDistance(tokens[1], getSubCommands().keySet(), 5))));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        // A console sender, or a player reference that is no longer valid, gets the usage text
        // instead of the page.
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw("/ft opens the settings page in game. Subcommands:").insert("\n")
                    .insert(getUsageString(ctx.sender())));
            return CompletableFuture.completedFuture(null);
        }

        // Opening runs on the world thread
        Store<EntityStore> store = ref.getStore();
        return runAsync(ctx, () -> {
            // The component is read inside the task on the world's executor; if it is missing, the
            // page is simply not opened.
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) {
                TempleSettingsPage.open(plugin, ref, store, playerRef);
            }
        }, store.getExternalData().getWorld());
    }
}
