/* Stand-in for the game server's API, not the server itself: the universe folder: its loaded worlds, the online players, joining and leaving. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.StartWorldEvent;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Worlds live in {@code <root>/worlds/<name>/} (config.json); players' saved world, position and
 * components registered with a codec (under their ids) in {@code <root>/players/<uuid>.json}.
 * Created over a folder with {@link #create(Path)}; the world named {@value #DEFAULT_WORLD} is the
 * default world.
 */
public class Universe {
    public static final String DEFAULT_WORLD = "default";

    private static volatile Universe instance;

    private final Path root;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    /** The entity components of players who left during this run, for their next connect. */
    private final Map<UUID, Holder<EntityStore>> leftHolders = new ConcurrentHashMap<>();

    private Universe(Path root) {
        this.root = root;
    }

    /** The universe, or null before {@link #create} and after {@link #shutdown}. */
    public static Universe get() {
        return instance;
    }

    /** Creates the universe over {@code root} (made if missing) and makes it the current one. */
    public static synchronized Universe create(Path root) {
        if (instance != null) throw new IllegalStateException("A universe is already running");
        try {
            Files.createDirectories(root.resolve("worlds"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = new Universe(root);
        return instance;
    }

    public Path getPath() {
        return root;
    }

    // ---- worlds ----

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The loaded world of that name (ignoring case), or null. */
    public World getWorld(String name) {
        if (name == null) return null;
        synchronized (worlds) {
            return worlds.get(key(name));
        }
    }

    /** The loaded world with that config UUID, or null. */
    public World getWorld(UUID uuid) {
        if (uuid == null) return null;
        synchronized (worlds) {
            for (World world : worlds.values()) {
                if (uuid.equals(world.getWorldConfig().getUuid())) return world;
            }
        }
        return null;
    }

    /** The loaded worlds by name, in load order. */
    public Map<String, World> getWorlds() {
        Map<String, World> byName = new LinkedHashMap<>();
        synchronized (worlds) {
            for (World world : worlds.values()) byName.put(world.getName(), world);
        }
        return java.util.Collections.unmodifiableMap(byName);
    }

    public World getDefaultWorld() {
        return getWorld(DEFAULT_WORLD);
    }

    /** True when worlds/<name>/config.json exists and no such world is loaded. */
    public boolean isWorldLoadable(String name) {
        return getWorld(name) == null && Files.isRegularFile(root.resolve("worlds").resolve(name).resolve("config.json"));
    }

    /**
     * Reads worlds/<name>/config.json, starts the world and fires StartWorldEvent on its thread;
     * the future completes with the world after the listeners ran, or fails when it cannot load.
     */
    public CompletableFuture<World> loadWorld(String name) {
        Path folder = root.resolve("worlds").resolve(name);
        World world;
        try {
            WorldConfig config = WorldConfig.load(folder.resolve("config.json"));
            synchronized (worlds) {
                if (worlds.containsKey(key(name))) throw new IllegalStateException("World already loaded: " + name);
                world = new World(name, folder, config);
                worlds.put(key(name), world);
            }
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
        world.start();
        return CompletableFuture.supplyAsync(() -> {
            EventBus.get().dispatch(new StartWorldEvent(world));
            return world;
        }, world);
    }

    /** Creates worlds/<name>/config.json with default settings (a fresh UUID) and loads the world. */
    public CompletableFuture<World> addWorld(String name) {
        Path file = root.resolve("worlds").resolve(name).resolve("config.json");
        if (Files.exists(file)) return CompletableFuture.failedFuture(new IllegalStateException("World exists: " + name));
        WorldConfig config = WorldConfig.create(file);
        config.setDisplayName(name);
        config.markChanged();
        return loadWorld(name);
    }

    /**
     * Boot: deletes the worlds flagged DeleteOnUniverseStart, loads the others found on disk (and
     * creates the default world if there is none), waits for them, then fires AllWorldsLoadedEvent.
     */
    public void loadAllWorlds() {
        List<CompletableFuture<World>> loads = new ArrayList<>();
        try (Stream<Path> folders = Files.list(root.resolve("worlds"))) {
            for (Path folder : folders.sorted().toList()) {
                Path file = folder.resolve("config.json");
                if (!Files.isRegularFile(file)) continue;
                if (WorldConfig.load(file).isDeleteOnUniverseStart()) {
                    deleteTree(folder);
                    continue;
                }
                loads.add(loadWorld(folder.getFileName().toString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (getDefaultWorld() == null) loads.add(addWorld(DEFAULT_WORLD));
        CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).join();
        EventBus.get().dispatch(new AllWorldsLoadedEvent());
    }

    /**
     * Fires RemoveWorldEvent, stops the world and forgets it (deleting its folder when
     * DeleteOnRemove is set). Refused while players are in it.
     */
    public void removeWorld(String name, RemoveWorldEvent.RemovalReason reason) {
        World world = getWorld(name);
        if (world == null) return;
        if (!world.getPlayerRefs().isEmpty()) throw new IllegalStateException("Players are still in " + name);
        EventBus.get().dispatch(new RemoveWorldEvent(world, reason));
        world.stop();
        synchronized (worlds) {
            worlds.remove(key(name), world);
        }
        if (world.getWorldConfig().isDeleteOnRemove()) deleteTree(world.getSavePath());
    }

    private static void deleteTree(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- players ----

    public PlayerRef getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef player : players.values()) {
            if (matching.matches(player.getUsername(), name)) return player;
        }
        return null;
    }

    /** The online players. */
    public Collection<PlayerRef> getPlayers() {
        return List.copyOf(players.values());
    }

    /**
     * A player connects: to the world and position saved for them if that world is loaded, else
     * to the default world at its spawn. A player who left during this run gets their entity's
     * components back (e.g. plugin components), else the world, position and codec components of
     * players/<uuid>.json are used. See {@link #connectPlayer(UUID, String, World, Transform, String)}.
     */
    public CompletableFuture<PlayerRef> connectPlayer(UUID uuid, String username) {
        Holder<EntityStore> kept = leftHolders.remove(uuid);
        Holder<EntityStore> holder = kept != null ? kept : new Holder<>();
        String lastWorld = null;
        Transform at = null;
        if (kept != null) {
            Player player = kept.getComponent(Player.getComponentType());
            TransformComponent transform = kept.getComponent(TransformComponent.getComponentType());
            lastWorld = player == null ? null : player.getPlayerConfigData().getWorld();
            at = transform == null ? null : transform.getTransform();
        } else {
            BsonDocument saved = BsonUtil.readDocumentNow(playerFile(uuid));
            if (saved != null && saved.isString("World")) lastWorld = saved.getString("World").getValue();
            if (saved != null && saved.isDocument("Transform")) at = Transform.CODEC.decode(saved.get("Transform"));
            if (saved != null) {
                for (ComponentType<EntityStore, ?> type : EntityStore.REGISTRY.getComponentTypes()) {
                    loadComponent(saved, holder, type);
                }
            }
        }
        World world = getWorld(lastWorld);
        boolean restored = kept != null || lastWorld != null;
        return connect(uuid, username, world != null ? world : getDefaultWorld(), world != null ? at : null, lastWorld,
                holder, restored ? AddReason.LOAD : AddReason.SPAWN);
    }

    /**
     * A player connects to {@code world} at {@code transform} (null: the world's spawn point, or
     * the origin without one); {@code lastWorld} is the world name in their saved data. The holder
     * (PlayerRef, Player, TransformComponent) goes through PlayerConnectEvent's async chain; the
     * entity is then added to the event's world on its thread and PlayerReadyEvent fires there.
     * The future completes after that.
     */
    public CompletableFuture<PlayerRef> connectPlayer(UUID uuid, String username, World world, Transform transform,
                                                      String lastWorld) {
        return connect(uuid, username, world, transform, lastWorld, new Holder<>(),
                lastWorld != null ? AddReason.LOAD : AddReason.SPAWN);
    }

    private CompletableFuture<PlayerRef> connect(UUID uuid, String username, World world, Transform transform,
                                                 String lastWorld, Holder<EntityStore> holder, AddReason reason) {
        if (players.containsKey(uuid)) {
            return CompletableFuture.failedFuture(new IllegalStateException("Already online: " + username));
        }
        if (world == null) return CompletableFuture.failedFuture(new IllegalStateException("No world to join"));
        CompletableFuture<Transform> spawn = transform != null ? CompletableFuture.completedFuture(transform)
                : spawnPoint(world, uuid);
        PlayerRef playerRef = new PlayerRef(uuid, username);
        return spawn.thenCompose(at -> {
            Player player = new Player();
            player.getPlayerConfigData().setWorld(lastWorld);
            holder.putComponent(PlayerRef.getComponentType(), playerRef);
            holder.putComponent(Player.getComponentType(), player);
            holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(at));
            players.put(uuid, playerRef);
            return EventBus.get().dispatchAsync(new PlayerConnectEvent(holder, playerRef, world));
        }).thenCompose(event -> CompletableFuture.supplyAsync(() -> {
            arrive(event.getWorld(), event.getHolder(), reason);
            return playerRef;
        }, event.getWorld())).whenComplete((ok, failure) -> {
            if (failure != null) players.remove(uuid, playerRef);
        });
    }

    private static CompletableFuture<Transform> spawnPoint(World world, UUID uuid) {
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        CompletableFuture<Transform> point = provider == null ? CompletableFuture.completedFuture(null)
                : provider.getSpawnPointAsync(world, uuid);
        return point.thenApply(t -> t != null ? t : new Transform());
    }

    /** On {@code world}'s thread: adds the player's entity and fires PlayerReadyEvent. */
    private Ref<EntityStore> arrive(World world, Holder<EntityStore> holder, AddReason reason) {
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
        if (playerRef != null && players.get(playerRef.getUuid()) != playerRef) return null; // left meanwhile
        Player player = holder.getComponent(Player.getComponentType());
        if (player != null) {
            player.setWorld(world);
            player.getPlayerConfigData().setWorld(world.getName());
        }
        Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder, reason);
        if (playerRef != null) {
            playerRef.setReference(ref, world.getWorldConfig().getUuid());
            world.trackPlayer(playerRef, true);
        }
        if (player != null && ref.isValid()) EventBus.get().dispatch(new PlayerReadyEvent(ref, player));
        return ref;
    }

    /**
     * The player leaves: PlayerDisconnectEvent fires (on the caller's thread), then on the world
     * thread the entity is removed and, if the world saves players, its components are kept for
     * the next connect and the world, position and codec components written to players/<uuid>.json.
     */
    public CompletableFuture<Void> disconnectPlayer(PlayerRef playerRef) {
        if (!players.remove(playerRef.getUuid(), playerRef)) return CompletableFuture.completedFuture(null);
        EventBus.get().dispatch(new PlayerDisconnectEvent(playerRef));
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) return CompletableFuture.completedFuture(null);
        World world = ref.getStore().getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            world.trackPlayer(playerRef, false);
            playerRef.setReference(null, null);
            if (!ref.isValid()) return;
            Holder<EntityStore> holder = ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
            if (world.getWorldConfig().isSavingPlayers()) {
                holder.removeComponent(PlayerRef.getComponentType());
                holder.removeComponent(PendingTeleport.getComponentType());
                leftHolders.put(playerRef.getUuid(), holder);
                savePlayer(playerRef.getUuid(), world, holder);
            }
        }, world);
    }

    private Path playerFile(UUID uuid) {
        return root.resolve("players").resolve(uuid + ".json");
    }

    private void savePlayer(UUID uuid, World world, Holder<EntityStore> holder) {
        BsonDocument doc = new BsonDocument("World", new BsonString(world.getName()));
        TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
        if (transform != null) doc.put("Transform", Transform.CODEC.encode(transform.getTransform()));
        for (ComponentType<EntityStore, ?> type : holder.getComponentTypes()) saveComponent(doc, holder, type);
        try {
            Files.createDirectories(root.resolve("players"));
            Files.writeString(playerFile(uuid), doc.toJson(BsonUtil.SETTINGS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T extends Component<EntityStore>> void saveComponent(BsonDocument doc, Holder<EntityStore> holder,
                                                                        ComponentType<EntityStore, T> type) {
        if (type.getCodec() != null) doc.put(type.getId(), type.getCodec().encode(holder.getComponent(type)));
    }

    private static <T extends Component<EntityStore>> void loadComponent(BsonDocument saved, Holder<EntityStore> holder,
                                                                        ComponentType<EntityStore, T> type) {
        if (type.getCodec() != null && saved.containsKey(type.getId())) {
            holder.putComponent(type, type.getCodec().decode(saved.get(type.getId())));
        }
    }

    // ---- teleports ----

    /**
     * Called by each world's tick on its thread. Entities that arrived by a teleport last tick
     * lose PendingTeleport; then every Teleport component is carried out and removed: within the
     * world the transform is set; to another world the entity is removed here, added there on its
     * thread, and PlayerReadyEvent fires after arrival. The moved entity holds PendingTeleport
     * until the next tick of the world it is in.
     */
    public void processTeleports(World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        List<Ref<EntityStore>> pending = new ArrayList<>();
        List<Ref<EntityStore>> teleporting = new ArrayList<>();
        store.forEachChunk(PendingTeleport.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) pending.add(chunk.getReferenceTo(i));
        });
        for (Ref<EntityStore> ref : pending) {
            if (ref.isValid()) store.tryRemoveComponent(ref, PendingTeleport.getComponentType());
        }
        store.forEachChunk(Teleport.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) teleporting.add(chunk.getReferenceTo(i));
        });
        for (Ref<EntityStore> ref : teleporting) {
            if (!ref.isValid()) continue;
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            store.removeComponent(ref, Teleport.getComponentType());
            World target = teleport.getWorld();
            if (target == null || target == world) {
                store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(teleport.getTarget()));
                store.putComponent(ref, PendingTeleport.getComponentType(), new PendingTeleport());
            } else if (target.isAlive()) {
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                Holder<EntityStore> holder = store.removeEntity(ref, RemoveReason.REMOVE);
                if (playerRef != null) {
                    world.trackPlayer(playerRef, false);
                    playerRef.setReference(null, null);
                }
                holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(teleport.getTarget()));
                holder.putComponent(PendingTeleport.getComponentType(), new PendingTeleport());
                target.execute(() -> arrive(target, holder, AddReason.SPAWN));
            } else {
                System.err.println("[Universe] teleport to stopped world " + target.getName() + " dropped");
            }
        }
    }

    // ---- shutdown ----

    /** Disconnects every player, stops every world and clears the current universe. */
    public void shutdown() {
        for (PlayerRef player : getPlayers()) disconnectPlayer(player).join();
        List<World> all;
        synchronized (worlds) {
            all = new ArrayList<>(worlds.values());
            worlds.clear();
        }
        all.forEach(World::stop);
        GameFlagsResource.flush();
        synchronized (Universe.class) {
            if (instance == this) instance = null;
        }
    }
}
