/* Stand-in for the game server's API, not the server itself: one loaded chunk column (32 x 32 blocks) with its sections and block entities. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.world.ServerSetBlock;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A component on the column's entity in the chunk store. Columns and sections exist once loaded
 * ({@link #load}, {@link #getSection}); a new column holds what the world's generator makes of it,
 * or nothing (every cell 0) when the world has none. Loading and writing
 * happen on the world thread. Block coordinates passed in are world coordinates.
 */
public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE =
            ChunkStore.REGISTRY.registerComponent(WorldChunk.class, null);

    private final ChunkStore chunkStore;
    private final int x;
    private final int z;
    private Ref<ChunkStore> reference;
    private final Map<Integer, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();
    /** Block entity refs by {@link #blockIndex}. */
    private final Map<Integer, Ref<ChunkStore>> blockEntities = new ConcurrentHashMap<>();
    private final AtomicInteger keepLoaded = new AtomicInteger();
    private volatile boolean needsSaving;

    private WorldChunk(ChunkStore chunkStore, int x, int z) {
        this.chunkStore = chunkStore;
        this.x = x;
        this.z = z;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    /** The loaded column at chunk coordinates x, z, loading an empty one when there is none. World thread. */
    public static WorldChunk load(ChunkStore chunkStore, int x, int z) {
        long index = ChunkUtil.indexChunk(x, z);
        Ref<ChunkStore> ref = chunkStore.getChunkReference(index);
        if (ref != null) {
            return chunkStore.getStore().getComponent(ref, TYPE);
        }
        WorldChunk chunk = new WorldChunk(chunkStore, x, z);
        Holder<ChunkStore> holder = new Holder<>();
        holder.putComponent(TYPE, chunk);
        chunk.reference = chunkStore.getStore().addEntity(holder, AddReason.LOAD);
        chunkStore.putChunkReference(index, chunk.reference);
        chunk.generate(chunkStore.getWorld().getWorldConfig().getWorldGenProvider(), index);
        return chunk;
    }

    /** Fills a new column with what the world's generator (if it has one) makes of it, seed 0. */
    private void generate(IWorldGenProvider provider, long index) {
        if (provider == null) {
            return;
        }
        GeneratedBlockChunk generated = provider.getGenerator().generate(0, index, x, z).getFuture().join().getBlockChunk();
        for (int sy : generated.getSectionYs()) {
            ChunkSection section = getSection(sy);
            for (int i = 0; i < ChunkSection.SIZE; i++) {
                int lx = i & 31;
                int lz = (i >> 5) & 31;
                int y = (sy << 5) | (i >> 10);
                section.set(i, generated.getBlock(lx, y, lz), generated.getFiller(lx, y, lz), generated.getRotation(lx, y, lz));
            }
        }
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Ref<ChunkStore> getReference() {
        return reference;
    }

    /** Asks that this column stay loaded; each call is undone by one {@link #removeKeepLoaded}. */
    public void addKeepLoaded() {
        keepLoaded.incrementAndGet();
    }

    public void removeKeepLoaded() {
        if (keepLoaded.decrementAndGet() < 0) {
            keepLoaded.incrementAndGet();
            throw new IllegalStateException("chunk " + x + "," + z + " was not kept loaded");
        }
    }

    /** Outstanding keep-loaded requests. */
    public int getKeepLoaded() {
        return keepLoaded.get();
    }

    /** Marks the column changed since it was last saved. */
    public void markNeedsSaving() {
        needsSaving = true;
    }

    public boolean getNeedsSaving() {
        return needsSaving;
    }

    /** The section entity at section height {@code sy}, loading an empty one. World thread. */
    public Ref<ChunkStore> getSectionReference(int sy) {
        Ref<ChunkStore> ref = sections.get(sy);
        if (ref != null && ref.isValid()) {
            return ref;
        }
        Holder<ChunkStore> holder = new Holder<>();
        holder.putComponent(ChunkSection.getComponentType(), new ChunkSection(x, sy, z));
        ref = chunkStore.getStore().addEntity(holder, AddReason.LOAD);
        sections.put(sy, ref);
        chunkStore.putSectionReference(x, sy, z, ref);
        return ref;
    }

    /** The section at section height {@code sy}, loading an empty one. World thread. */
    public ChunkSection getSection(int sy) {
        return chunkStore.getStore().getComponent(getSectionReference(sy), ChunkSection.getComponentType());
    }

    public int getBlock(int x, int y, int z) {
        return section(x, y, z).getBlock(ChunkSection.index(x, y, z));
    }

    public int getFiller(int x, int y, int z) {
        return section(x, y, z).getFiller(ChunkSection.index(x, y, z));
    }

    public int getRotation(int x, int y, int z) {
        return section(x, y, z).getRotation(ChunkSection.index(x, y, z));
    }

    /**
     * Sets one block; when it changed, marks the column for saving and sends a ServerSetBlock to
     * every player of the world whose chunk tracker holds that section. World thread.
     */
    public boolean setBlock(int x, int y, int z, int blockId, int filler, int rotation) {
        if (!section(x, y, z).set(ChunkSection.index(x, y, z), blockId, filler, rotation)) {
            return false;
        }
        markNeedsSaving();
        ServerSetBlock packet = new ServerSetBlock(x, y, z, blockId, (short) filler, (byte) rotation);
        for (PlayerRef player : chunkStore.getWorld().getPlayerRefs()) {
            if (player.getChunkTracker().isLoaded(x >> 5, y >> 5, z >> 5)) {
                player.getPacketHandler().write(packet);
            }
        }
        return true;
    }

    /** The block entity at that block, or null. */
    public Ref<ChunkStore> getBlockEntity(int x, int y, int z) {
        Ref<ChunkStore> ref = blockEntities.get(blockIndex(x, y, z));
        return ref != null && ref.isValid() ? ref : null;
    }

    /** Records (or with null, forgets) the block entity at that block. */
    public void setBlockEntity(int x, int y, int z, Ref<ChunkStore> ref) {
        if (ref == null) {
            blockEntities.remove(blockIndex(x, y, z));
        } else {
            blockEntities.put(blockIndex(x, y, z), ref);
        }
    }

    /** Index of a block within its column: y << 10 | (z & 31) << 5 | (x & 31). */
    public static int blockIndex(int x, int y, int z) {
        return (y << 10) | ((z & 31) << 5) | (x & 31);
    }

    private ChunkSection section(int x, int y, int z) {
        if (x >> 5 != this.x || z >> 5 != this.z) {
            throw new IllegalArgumentException("block " + x + "," + z + " is not in chunk " + this.x + "," + this.z);
        }
        return getSection(y >> 5);
    }
}
