/* Stand-in for the game server's API, not the server itself: loads a plugin from its manifest and drives its setup, start and shutdown. */
package com.hypixel.hytale.server.core.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PluginManager {
    private PluginManager() {
    }

    /**
     * Reads {@code manifest.json} from the class path ("Main": the plugin class; "Group" and
     * "Name" name its data directory {@code <modsFolder>/<Group>_<Name>}) and constructs the plugin.
     */
    public static JavaPlugin load(Path modsFolder) {
        try (InputStream in = PluginManager.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("manifest.json not found on the class path");
            JsonObject manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String name = manifest.get("Name").getAsString();
            String folder = manifest.has("Group") ? manifest.get("Group").getAsString() + "_" + name : name;
            Class<? extends JavaPlugin> main = Class.forName(manifest.get("Main").getAsString()).asSubclass(JavaPlugin.class);
            return main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(name, modsFolder.resolve(folder)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the plugin", e);
        }
    }

    public static void setup(JavaPlugin plugin) {
        plugin.setup();
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
    }

    /** Calls shutdown, then takes back everything the plugin registered. */
    public static void shutdown(JavaPlugin plugin) {
        try {
            plugin.shutdown();
        } finally {
            plugin.unregisterAll();
        }
    }
}
