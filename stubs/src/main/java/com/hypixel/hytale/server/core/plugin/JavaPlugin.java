/* Stand-in for the game server's API, not the server itself: base class of a plugin: its lifecycle, data directory, logger and registries. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** The host calls setup, start and shutdown through {@link PluginManager}. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final EventRegistry eventRegistry = new EventRegistry(EventBus.get());
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.REGISTRY);
    private final ComponentRegistryProxy<ChunkStore> chunkStoreRegistry = new ComponentRegistryProxy<>(ChunkStore.REGISTRY);
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(init.getName());
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public ComponentRegistryProxy<ChunkStore> getChunkStoreRegistry() {
        return chunkStoreRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    /** Where this plugin registers types on the type-name codec {@code codec} (chainable {@code register}). */
    public <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }

    /** After shutdown: takes back the plugin's listeners, systems, components and commands. */
    void unregisterAll() {
        eventRegistry.shutdown();
        entityStoreRegistry.unregisterAll();
        chunkStoreRegistry.unregisterAll();
        commandRegistry.unregisterAll();
    }
}
