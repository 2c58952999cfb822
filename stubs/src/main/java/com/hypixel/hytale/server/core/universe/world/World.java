/* Stand-in for the game server's API, not the server itself: a loaded world: its config, its two stores and the worker thread that owns them. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Everything touching the stores runs on the world's thread: {@link #execute} queues a task for
 * it (never running it inline), and the thread runs the queued tasks, then a tick
 * ({@value #TPS} per second): pending teleports, the clock, then the entity and chunk stores'
 * ticking systems.
 */
public class World implements Executor {
    /** Ticks per second. */
    public static final int TPS = 30;

    private final String name;
    private final Path savePath;
    private final WorldConfig config;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Set<PlayerRef> players = ConcurrentHashMap.newKeySet();
    private final Thread thread;
    private volatile boolean alive;

    /** A world over the folder {@code savePath} with its loaded config; not running until {@link #start()}. */
    public World(String name, Path savePath, WorldConfig config) {
        this.name = name;
        this.savePath = savePath;
        this.config = config;
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
        this.thread = new Thread(this::run, "World-" + name);
        this.thread.setDaemon(true);
    }

    public String getName() {
        return name;
    }

    /** The world's folder (worlds/<name>). */
    public Path getSavePath() {
        return savePath;
    }

    public WorldConfig getWorldConfig() {
        return config;
    }

    /** The gameplay config asset the world config names, else the one named "Default", else null. */
    public GameplayConfig getGameplayConfig() {
        GameplayConfig named = GameplayConfig.get(config.getGameplayConfig());
        return named != null ? named : GameplayConfig.get("Default");
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    /** True from start until the world is stopped. */
    public boolean isAlive() {
        return alive;
    }

    /** True when called on this world's thread. */
    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    /** The players whose entity is in this world. */
    public Collection<PlayerRef> getPlayerRefs() {
        return List.copyOf(players);
    }

    /** Called by the universe when a player's entity enters or leaves this world. */
    public void trackPlayer(PlayerRef player, boolean present) {
        if (present) players.add(player);
        else players.remove(player);
    }

    /** Queues {@code task} for the world thread; refused once the world has stopped. */
    @Override
    public void execute(Runnable task) {
        if (!alive) throw new RejectedExecutionException("World " + name + " is not running");
        tasks.add(task);
    }

    /** Starts the thread; the clock starts at the saved game time. */
    public void start() {
        alive = true;
        Instant saved = config.getGameTime();
        if (saved != null) {
            Store<EntityStore> store = entityStore.getStore();
            tasks.add(() -> store.getResource(WorldTimeResource.getResourceType()).setGameTime(saved, this, store));
        }
        thread.start();
    }

    /** Stops the thread after the tasks already queued; waits for it unless called from it. */
    public void stop() {
        if (!alive) return;
        tasks.add(() -> alive = false);
        if (!isInThread()) {
            try {
                thread.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        long period = TimeUnit.SECONDS.toNanos(1) / TPS;
        long last = System.nanoTime();
        long next = last + period;
        while (alive) {
            try {
                Runnable task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    runSafely(task);
                    if (System.nanoTime() < next) continue;
                }
            } catch (InterruptedException e) {
                break;
            }
            for (Runnable task; alive && (task = tasks.poll()) != null; ) runSafely(task);
            if (!alive) break;
            long now = System.nanoTime();
            float dt = (now - last) / 1e9f;
            last = now;
            next = now + period;
            runSafely(() -> tick(dt));
        }
        alive = false;
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError failure) {
            System.err.println("[World " + name + "] task failed");
            failure.printStackTrace();
        }
    }

    private void tick(float dt) {
        Universe universe = Universe.get();
        if (universe != null) universe.processTeleports(this);
        Store<EntityStore> store = entityStore.getStore();
        if (!config.isGameTimePaused()) {
            store.getResource(WorldTimeResource.getResourceType()).advance(dt);
        }
        store.tick(dt);
        chunkStore.getStore().tick(dt);
    }

    @Override
    public String toString() {
        return "World[" + name + "]";
    }
}
