/* Stand-in for the game server's API, not the server itself: a world's settings, read from and written back to worlds/<name>/config.json. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.config.CrashRecoveryConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The settings are the keys of the config.json document (unknown keys are kept as they are):
 * UUID, DisplayName, GameplayConfig, IsPvpEnabled, IsFallDamageEnabled, IsSpawningNPC,
 * IsSpawnMarkersEnabled, IsAllNPCFrozen, IsGameTimePaused, GameTime (ISO instant), ForcedWeather,
 * DeleteOnUniverseStart, DeleteOnRemove, IsSavingConfig, IsSavingPlayers, IsSavingChunks,
 * CrashRecovery, SpawnProvider, WorldGen and Plugin. {@link #markChanged()} writes it back.
 */
public class WorldConfig {
    private static final Map<Class<?>, PluginEntry<?>> PLUGIN_TYPES = new ConcurrentHashMap<>();

    private record PluginEntry<T>(String key, Codec<T> codec) {
    }

    private final Path file;
    private final BsonDocument document;
    private final PluginConfig pluginConfig = new PluginConfig();
    private ISpawnProvider spawnProvider;
    private boolean spawnProviderRead;

    private WorldConfig(Path file, BsonDocument document) {
        this.file = file;
        this.document = document;
    }

    /** Reads {@code file} (a config.json); a missing UUID is given a new one. */
    public static WorldConfig load(Path file) {
        BsonDocument document = BsonUtil.readDocumentNow(file);
        if (document == null) throw new UncheckedIOException(new IOException("No world config: " + file));
        WorldConfig config = new WorldConfig(file, document);
        config.getUuid();
        return config;
    }

    /** A new config with a fresh UUID, to be saved at {@code file}. */
    public static WorldConfig create(Path file) {
        WorldConfig config = new WorldConfig(file, new BsonDocument());
        config.getUuid();
        return config;
    }

    /** Lets {@code getPluginConfig().get(type)} decode the "Plugin" entry named {@code key}. */
    public static <T> void registerPluginConfig(String key, Class<T> type, Codec<T> codec) {
        PLUGIN_TYPES.put(type, new PluginEntry<>(key, codec));
    }

    // ---- persistence ----

    /** Writes the settings to config.json (when IsSavingConfig is on). */
    public synchronized void markChanged() {
        if (!flag("IsSavingConfig", true)) return;
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, document.toJson(BsonUtil.SETTINGS));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized boolean flag(String key, boolean fallback) {
        BsonValue v = document.get(key);
        return v != null && v.isBoolean() ? v.asBoolean().getValue() : fallback;
    }

    private synchronized void set(String key, boolean value) {
        document.put(key, BsonBoolean.valueOf(value));
    }

    private synchronized String string(String key, String fallback) {
        BsonValue v = document.get(key);
        return v != null && v.isString() ? v.asString().getValue() : fallback;
    }

    private synchronized void set(String key, String value) {
        if (value == null) document.remove(key);
        else document.put(key, new BsonString(value));
    }

    // ---- identity ----

    public synchronized UUID getUuid() {
        UUID uuid = Codec.UUID_BINARY.decode(document.get("UUID"));
        if (uuid == null) {
            uuid = UUID.randomUUID();
            document.put("UUID", new BsonBinary(uuid));
        }
        return uuid;
    }

    public void setDisplayName(String name) {
        set("DisplayName", name);
    }

    // ---- lifecycle and saving ----

    public boolean isDeleteOnUniverseStart() {
        return flag("DeleteOnUniverseStart", false);
    }

    public void setDeleteOnUniverseStart(boolean value) {
        set("DeleteOnUniverseStart", value);
    }

    public boolean isDeleteOnRemove() {
        return flag("DeleteOnRemove", false);
    }

    public void setDeleteOnRemove(boolean value) {
        set("DeleteOnRemove", value);
    }

    public void setSavingConfig(boolean value) {
        set("IsSavingConfig", value);
    }

    public boolean isSavingPlayers() {
        return flag("IsSavingPlayers", true);
    }

    public void setSavingPlayers(boolean value) {
        set("IsSavingPlayers", value);
    }

    public void setCanSaveChunks(boolean value) {
        set("IsSavingChunks", value);
    }

    /** The crash recovery settings, or null when the world has none. */
    public synchronized CrashRecoveryConfig getCrashRecovery() {
        return document.isDocument("CrashRecovery") ? new CrashRecoveryConfig() : null;
    }

    public synchronized void setCrashRecovery(CrashRecoveryConfig config) {
        if (config == null) document.remove("CrashRecovery");
        else document.put("CrashRecovery", new BsonDocument());
    }

    // ---- rules ----

    /** The name of the gameplay config preset; "Default" when unset. */
    public String getGameplayConfig() {
        return string("GameplayConfig", "Default");
    }

    public void setGameplayConfig(String name) {
        set("GameplayConfig", name);
    }

    public boolean isPvpEnabled() {
        return flag("IsPvpEnabled", false);
    }

    public void setPvpEnabled(boolean value) {
        set("IsPvpEnabled", value);
    }

    public boolean isFallDamageEnabled() {
        return flag("IsFallDamageEnabled", true);
    }

    public void setFallDamageEnabled(boolean value) {
        set("IsFallDamageEnabled", value);
    }

    public boolean isSpawningNPC() {
        return flag("IsSpawningNPC", true);
    }

    public void setSpawningNPC(boolean value) {
        set("IsSpawningNPC", value);
    }

    public boolean isSpawnMarkersEnabled() {
        return flag("IsSpawnMarkersEnabled", true);
    }

    public void setIsSpawnMarkersEnabled(boolean value) {
        set("IsSpawnMarkersEnabled", value);
    }

    public boolean isAllNPCFrozen() {
        return flag("IsAllNPCFrozen", false);
    }

    public void setIsAllNPCFrozen(boolean value) {
        set("IsAllNPCFrozen", value);
    }

    /** The weather forced on the world, or null for dynamic weather. */
    public String getForcedWeather() {
        return string("ForcedWeather", null);
    }

    public void setForcedWeather(String weather) {
        set("ForcedWeather", weather);
    }

    // ---- time ----

    public boolean isGameTimePaused() {
        return flag("IsGameTimePaused", false);
    }

    public void setGameTimePaused(boolean value) {
        set("IsGameTimePaused", value);
    }

    /** The saved game time, or null when none was saved. */
    public Instant getGameTime() {
        String text = string("GameTime", null);
        return text == null ? null : Instant.parse(text);
    }

    public void setGameTime(Instant time) {
        set("GameTime", time == null ? null : time.toString());
    }

    // ---- world structure ----

    /** The spawn provider decoded from "SpawnProvider", or null when there is none (or its type is unknown). */
    public synchronized ISpawnProvider getSpawnProvider() {
        if (!spawnProviderRead) {
            spawnProviderRead = true;
            BsonValue v = document.get("SpawnProvider");
            try {
                spawnProvider = v == null || v.isNull() ? null : ISpawnProvider.CODEC.decode(v);
            } catch (RuntimeException unknown) {
                System.err.println("[WorldConfig] " + file + ": SpawnProvider not usable: " + unknown.getMessage());
            }
        }
        return spawnProvider;
    }

    /** The world generator provider decoded from "WorldGen", or null when there is none. */
    public synchronized IWorldGenProvider getWorldGenProvider() {
        BsonValue v = document.get("WorldGen");
        return v == null || v.isNull() ? null : IWorldGenProvider.CODEC.decode(v);
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    /** The per-plugin settings of the world: the entries of its "Plugin" document, by class. */
    public final class PluginConfig {
        private final Map<Class<?>, Object> decoded = new ConcurrentHashMap<>();

        private PluginConfig() {
        }

        /** The entry registered for {@code type}, or null when the world has none. */
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> type) {
            Object cached = decoded.get(type);
            if (cached != null) return (T) cached;
            PluginEntry<T> entry = (PluginEntry<T>) PLUGIN_TYPES.get(type);
            if (entry == null) return null;
            BsonValue raw;
            synchronized (WorldConfig.this) {
                BsonDocument plugins = document.getDocument("Plugin", null);
                raw = plugins == null ? null : plugins.get(entry.key());
            }
            T value = raw == null ? null : entry.codec().decode(raw);
            if (value != null) decoded.put(type, value);
            return value;
        }

        /** Sets the entry for {@code type} (its class must be registered). */
        @SuppressWarnings("unchecked")
        public <T> void put(Class<T> type, T value) {
            PluginEntry<T> entry = (PluginEntry<T>) PLUGIN_TYPES.get(type);
            if (entry == null) throw new IllegalArgumentException("Unregistered plugin config " + type.getName());
            synchronized (WorldConfig.this) {
                if (!document.isDocument("Plugin")) document.put("Plugin", new BsonDocument());
                document.getDocument("Plugin").put(entry.key(), entry.codec().encode(value));
            }
            decoded.put(type, value);
        }
    }
}
