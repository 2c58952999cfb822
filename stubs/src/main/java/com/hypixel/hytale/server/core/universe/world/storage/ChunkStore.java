/* Stand-in for the game server's API, not the server itself: a world's chunk store: the external data of its Store<ChunkStore>, with chunk and section lookups. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chunk columns are entities keyed by their packed index ({@code ChunkUtil.indexChunk(x, z)}),
 * sections by their section coordinates; whoever loads a chunk records its refs here with
 * {@link #putChunkReference} and {@link #putSectionReference}.
 */
public class ChunkStore {
    /** The component types, resources and systems of every chunk store. */
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<SectionKey, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    private record SectionKey(int x, int y, int z) {
    }

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public World getWorld() {
        return world;
    }

    /** The loaded chunk column at that packed index, or null. */
    public Ref<ChunkStore> getChunkReference(long index) {
        Ref<ChunkStore> ref = chunks.get(index);
        return ref != null && ref.isValid() ? ref : null;
    }

    public void putChunkReference(long index, Ref<ChunkStore> ref) {
        if (ref == null) chunks.remove(index);
        else chunks.put(index, ref);
    }

    public void putSectionReference(int x, int y, int z, Ref<ChunkStore> ref) {
        if (ref == null) sections.remove(new SectionKey(x, y, z));
        else sections.put(new SectionKey(x, y, z), ref);
    }

    /**
     * The section at those section coordinates, looked up on the world thread and loaded (its
     * column generated) when it is not loaded yet. {@code flags} are load options, unused here.
     */
    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z, int flags) {
        return CompletableFuture.supplyAsync(() -> {
            Ref<ChunkStore> ref = sections.get(new SectionKey(x, y, z));
            return ref != null && ref.isValid() ? ref
                    : com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk.load(this, x, z).getSectionReference(y);
        }, world);
    }
}
