/*
 * Handles "/ft reload" for admins. It asks the plugin to reload its configuration, then confirms
 * in green to the player who ran it. The command reads no arguments.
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
 * Reload the temple configuration from file.
 */
@SuppressWarnings("deprecation")
public class ReloadSubcommand extends AbstractPlayerCommand {

    /**
     * Plugin instance whose configuration is reloaded.
     */
    private final ForgottenTempleMod plugin;
    private static final Color GREEN = new Color(0x55, 0xFF, 0x55);

    public ReloadSubcommand(ForgottenTempleMod plugin) {
        super("reload", "Reload configuration from file");
        this.plugin = plugin;
        // Only senders with the admin permission can trigger a reload.
        requirePermission("forgottentemple.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData, @Nonnull World world) {
        // The reload runs before the confirmation, so if reloadConfig throws, no success message
        // is sent.
        this.plugin.reloadConfig();
        playerData.sendMessage(Message.raw("Forgotten Temple configuration reloaded!").color(GREEN));
    }
}
