/* Stand-in for the game server's API, not the server itself: a named gameplay config asset holding plugin configs. */
package com.hypixel.hytale.server.core.asset.type.gameplay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gameplay configs are registered by id (launcher, tests) and looked up by the name a world config gives. */
public class GameplayConfig {
    private static final Map<String, GameplayConfig> BY_ID = new ConcurrentHashMap<>();

    private final String id;
    private final PluginConfig pluginConfig = new PluginConfig();

    public GameplayConfig(String id) {
        this.id = id;
    }

    /** Adds (or replaces) the config under its id; returns it. */
    public static GameplayConfig register(GameplayConfig config) {
        BY_ID.put(config.id, config);
        return config;
    }

    /** The config registered under the id, or null. */
    public static GameplayConfig get(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public String getId() {
        return id;
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    /** Plugin-defined config objects of this gameplay config, keyed by their class. */
    public static class PluginConfig {
        private final Map<Class<?>, Object> configs = new ConcurrentHashMap<>();

        /** The config of that class, or null. */
        public <T> T get(Class<T> type) {
            return type.cast(configs.get(type));
        }

        /** Stores the config under its own class, replacing any earlier one. */
        public void put(Object config) {
            configs.put(config.getClass(), config);
        }
    }
}
