/*
 * Registers the lab feature with a plugin: the condition interaction goes into the Interaction
 * codec registry under its ID, and one console system, sharing the plugin's logger, goes into the
 * chunk store registry.
 */
package com.talnerex.forgottentemple.lab;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Entry point of the Goblin Lab world layer. Registers the level condition interaction and the
 * system that raises the universe flag from the lab's level.
 */
public final class TempleLab {

    private TempleLab() {
    }

    public static void register(@Nonnull JavaPlugin plugin) {
        plugin.getCodecRegistry(Interaction.CODEC).register(TempleLabConditionInteraction.ID,
                TempleLabConditionInteraction.class, TempleLabConditionInteraction.CODEC);
        plugin.getChunkStoreRegistry().registerSystem(new TempleLabConsoleSystem(plugin.getLogger()));
        plugin.getLogger().at(Level.INFO).log("Registered Goblin Lab world state");
    }
}
