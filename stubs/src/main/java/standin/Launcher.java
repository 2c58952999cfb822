/* Stand-in for the game server's API, not the server itself: the launcher: boots a universe, loads the plugin, reads console lines. */
package standin;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@code java standin.Launcher <server folder> <base asset pack folder>}, with the plugin's classes
 * and {@code manifest.json} on the class path. Console lines: {@code /<command>}, {@code join <name>},
 * {@code leave <name>}, {@code op <name>}, {@code as <name> /<command>}, {@code ui <name> <json>},
 * {@code stop} (also at end of input).
 */
public final class Launcher {
    /** What {@code op} grants: the permissions the plugin's commands and checks ask for. */
    private static final List<String> OP_PERMISSIONS = List.of("forgottentemple.admin", "forgottentemple.bypass");

    private static final ConsoleSender CONSOLE = new ConsoleSender();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: standin.Launcher <server folder> <base asset pack folder>");
            System.exit(2);
        }
        Path server = Path.of(args[0]).toAbsolutePath();
        Universe universe = Universe.create(server);
        AssetModule.setBaseAssetRoot(Path.of(args[1]).toAbsolutePath());
        JavaPlugin plugin = PluginManager.load(server.resolve("mods"));
        PluginManager.setup(plugin);
        PluginManager.start(plugin);
        universe.loadAllWorlds();
        System.out.println("> Ready. Worlds: " + universe.getWorlds().keySet() + ". Plugin data: " + plugin.getDataDirectory());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            try {
                handle(universe, line);
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("> Failed: " + line + ": " + cause);
            }
        }
        System.out.println("> Stopping");
        for (PlayerRef player : universe.getPlayers()) await(universe.disconnectPlayer(player));
        PluginManager.shutdown(plugin);
        universe.shutdown();
        System.out.println("> Stopped");
        System.exit(0);
    }

    private static void handle(Universe universe, String line) throws Exception {
        if (line.startsWith("/")) {
            await(CommandManager.get().handleCommand(CONSOLE, line));
            return;
        }
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        if (words.length < 2) throw new IllegalArgumentException("unknown line (verbs: /cmd join leave op as ui stop)");
        String name = words[1];
        String rest = words.length > 2 ? words[2] : "";
        PlayerRef player = universe.getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        switch (verb) {
            case "join" -> {
                player = await(universe.connectPlayer(uuidOf(name), name));
                World world = universe.getWorld(player.getWorldUuid());
                System.out.println("> " + name + " joined " + (world == null ? "no world" : world.getName()));
            }
            case "op" -> {
                for (String permission : OP_PERMISSIONS) PermissionsModule.get().grant(uuidOf(name), permission);
                System.out.println("> " + name + " granted " + OP_PERMISSIONS);
            }
            case "leave", "as", "ui" -> {
                if (player == null) throw new IllegalStateException(name + " is not online");
                if (verb.equals("leave")) {
                    await(universe.disconnectPlayer(player));
                    System.out.println("> " + name + " left");
                } else if (verb.equals("as")) {
                    await(CommandManager.get().handleCommand(player, rest));
                } else {
                    await(sendPageData(player, rest));
                    System.out.println("> " + name + "'s page handled " + rest);
                }
            }
            default -> throw new IllegalArgumentException("unknown verb " + verb);
        }
    }

    /** On the player's world thread: their open page receives {@code json} from the client. */
    private static CompletableFuture<Void> sendPageData(PlayerRef player, String json) {
        var ref = player.getReference();
        if (ref == null) throw new IllegalStateException(player.getUsername() + " is in no world");
        World world = ref.getStore().getExternalData().getWorld();
        return CompletableFuture.supplyAsync(() -> ref.getStore().getComponent(ref, Player.getComponentType()), world)
                .thenCompose(p -> p.getPageManager().receiveData(json));
    }

    /** A player's UUID follows from their name, so a name keeps its data across runs. */
    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(30, TimeUnit.SECONDS);
    }
}
