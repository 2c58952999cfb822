/*
 * Boots the stand-in server with the plugin the way the launcher does: a universe over a temporary
 * folder, an asset root holding a temple template the test makes, the plugin constructed from its
 * manifest, setup and start, then every world loaded and AllWorldsLoadedEvent fired, which creates
 * and loads the temple. close shuts the plugin and the universe down again.
 */
package com.talnerex.forgottentemple;

import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** A running stand-in server with the plugin loaded. */
public final class TempleServer implements AutoCloseable {

    public final Path root;
    public final Universe universe;
    public final ForgottenTempleMod plugin;

    private TempleServer(Path root, Universe universe, ForgottenTempleMod plugin) {
        this.root = root;
        this.universe = universe;
        this.plugin = plugin;
    }

    /** Boots over {@code root} with a Chapter1 template in {@code root/assets}. */
    public static TempleServer boot(Path root) {
        return boot(root, null);
    }

    /** Boots over {@code root}; a non-null {@code config} is written as config.json first. */
    public static TempleServer boot(Path root, String config) {
        try {
            Path assets = root.resolve("assets");
            if (!Files.exists(assets)) {
                writeTemplate(assets, TempleLayout.CHAPTER1, true, true);
            }
            AssetModule.setBaseAssetRoot(assets);
            Path mods = root.resolve("mods");
            if (config != null) {
                Files.createDirectories(mods.resolve("Talnerex_ForgottenTemple"));
                Files.writeString(mods.resolve("Talnerex_ForgottenTemple/config.json"), config);
            }
            Universe universe = Universe.create(root.resolve("universe"));
            JavaPlugin plugin = PluginManager.load(mods);
            PluginManager.setup(plugin);
            PluginManager.start(plugin);
            universe.loadAllWorlds();
            TempleServer server = new TempleServer(root, universe, (ForgottenTempleMod) plugin);
            World temple = universe.getWorld("ForgottenTemple");
            if (temple != null) {
                server.settle(temple);
            }
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes an authored template for {@code layout} under {@code assets} and returns its folder. */
    public static Path writeTemplate(Path assets, TempleLayout layout, boolean regions, boolean volumes) throws IOException {
        Path template = assets.resolve("Server/Instances/" + layout.templateName());
        Files.createDirectories(template.resolve("chunks"));
        Files.createDirectories(template.resolve("resources"));
        Files.writeString(template.resolve("instance.bson"), "{\"SpawnProvider\": {\"Type\": \"Global\"},"
                + " \"WorldGen\": {\"Type\": \"ForgottenTemple\"}, \"DisplayName\": \"Template\","
                + " \"Plugin\": {\"Instance\": {}, \"Other\": {}}}");
        if (regions) {
            Files.write(template.resolve("chunks/0.0.region.bin"), new byte[] {1, 2, 3});
        }
        if (volumes) {
            Files.writeString(template.resolve("resources/TriggerVolumeData.json"), "{\"Volumes\": {\"Lab\": {}}}");
        }
        return template;
    }

    public World temple() {
        return universe.getWorld("ForgottenTemple");
    }

    /** Waits until the tasks queued on the world so far, and those they queue, have run. */
    public void settle(World world) {
        for (int i = 0; i < 3; i++) {
            CompletableFuture.runAsync(() -> {}, world).join();
        }
    }

    /** Connects a player to the default world and waits until it is ready. */
    public PlayerRef join(String name) {
        PlayerRef player = universe.connectPlayer(UUID.nameUUIDFromBytes(name.getBytes()), name).join();
        settle(universe.getDefaultWorld());
        return player;
    }

    @Override
    public void close() {
        PluginManager.shutdown(plugin);
        universe.shutdown();
    }
}
