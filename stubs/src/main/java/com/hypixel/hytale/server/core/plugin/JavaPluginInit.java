/* Stand-in for the game server's API, not the server itself: what the host hands a plugin's constructor (its name and data directory). */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {
    private final String name;
    private final Path dataDirectory;

    public JavaPluginInit(String name, Path dataDirectory) {
        this.name = name;
        this.dataDirectory = dataDirectory;
    }

    public String getName() {
        return name;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
