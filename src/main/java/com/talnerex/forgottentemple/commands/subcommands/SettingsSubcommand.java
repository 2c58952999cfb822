/*
 * Handles "/ft settings" for admins. It opens the interactive settings page for the player who ran
 * it, the same page a bare "/ft" opens in game. The command reads no arguments and sends no chat
 * reply; the page itself is the answer.
 */
package com.talnerex.forgottentemple.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.ForgottenTempleMod;
import com.talnerex.forgottentemple.settings.TempleSettingsPage;

import javax.annotation.Nonnull;

/**
 * Open the temple settings page.
 */
@SuppressWarnings("deprecation")
public class SettingsSubcommand extends AbstractPlayerCommand {

    /**
     * Plugin instance whose settings the page shows and changes.
     */
    private final ForgottenTempleMod plugin;

    public SettingsSubcommand(ForgottenTempleMod plugin) {
        super("settings", "Open the settings page");
        this.plugin = plugin;
        // Only senders with the admin permission can open the page.
        requirePermission("forgottentemple.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData, @Nonnull World world) {
        // Runs on the player's world thread, so the page opens directly; an entity without a
        // Player component gets no page.
        TempleSettingsPage.open(this.plugin, playerRef, store, playerData);
    }
}
