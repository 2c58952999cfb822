/*
 * Boots the stand-in server with the plugin the way the launcher does: a universe over a temporary
 * folder, an asset root holding a temple template the test makes, the plugin constructed from its
 * manifest, setup and start, then every world loaded and AllWorldsLoadedEvent fired, which creates
 * and loads the temple. close disconnects the players and shuts the plugin and the universe down,
 * in the launcher's order.
 */
package com.talnerex.forgottentemple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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

    /** The UUID a player joined by name gets. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    /** Connects a player to the default world and waits until it is ready. */
    public PlayerRef join(String name) {
        PlayerRef player = universe.connectPlayer(uuid(name), name).join();
        settle(universe.getDefaultWorld());
        return player;
    }

    /**
     * Runs {@code line} as the operator "Admin" types it in chat, joining them on first use, and
     * returns the messages it sent them.
     */
    public List<String> asAdmin(String line) {
        PlayerRef admin = universe.getPlayerByUsername("Admin", NameMatching.EXACT_IGNORE_CASE);
        if (admin == null) {
            admin = join("Admin");
            PermissionsModule.get().grant(admin.getUuid(), "forgottentemple.admin");
        }
        int before = admin.sentMessages().size();
        CommandManager.get().handleCommand(admin, line).join();
        List<String> sent = admin.sentMessages();
        return sent.subList(before, sent.size());
    }

    /** The plugin's config.json as it is on disk now. */
    public JsonObject config() {
        try {
            return JsonParser.parseString(Files.readString(plugin.getDataDirectory().resolve("config.json")))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Connects a player straight into {@code world} at {@code at} and waits until it is ready. */
    public PlayerRef join(String name, World world, Transform at) {
        PlayerRef player = universe.connectPlayer(uuid(name), name, world, at, null).join();
        settle(world);
        return player;
    }

    /** Moves the player's entity to {@code at} in another {@code world} by a Teleport and waits until it is there. */
    public void teleport(PlayerRef player, World world, Transform at) throws InterruptedException {
        Ref<EntityStore> ref = player.getReference();
        CompletableFuture.runAsync(() -> ref.getStore().addComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(world, at)), ref.getStore().getExternalData().getWorld()).join();
        awaitIn(player, world);
        settle(world);
    }

    /** Waits until the player's entity has arrived in {@code world}; fails when it has not after 5 s. */
    public static void awaitIn(PlayerRef player, World world) throws InterruptedException {
        UUID target = world.getWorldConfig().getUuid();
        for (int i = 0; i < 500 && !target.equals(player.getWorldUuid()); i++) {
            Thread.sleep(10);
        }
        assertEquals(target, player.getWorldUuid());
    }

    /** The page manager of a player, read on the player's world thread. */
    public static PageManager pages(PlayerRef player) {
        Ref<EntityStore> ref = player.getReference();
        return CompletableFuture.supplyAsync(() -> ref.getStore().getComponent(ref, Player.getComponentType())
                .getPageManager(), ref.getStore().getExternalData().getWorld()).join();
    }

    @Override
    public void close() {
        universe.getPlayers().forEach(player -> universe.disconnectPlayer(player).join());
        PluginManager.shutdown(plugin);
        universe.shutdown();
    }
}
