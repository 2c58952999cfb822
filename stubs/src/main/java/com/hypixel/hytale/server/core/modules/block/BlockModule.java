/* Stand-in for the game server's API, not the server itself: block entities, the chunk-store entities that carry a block's own components. */
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

/**
 * A block entity lives in the world's chunk store with a {@link BlockStateInfo} naming its column
 * and its place in it; the column keeps the ref by block position.
 */
public final class BlockModule {
    private BlockModule() {}

    /** The block entity at that world block, or null when its column is not loaded or it has none. */
    public static Ref<ChunkStore> getBlockEntity(World world, int x, int y, int z) {
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> column = chunkStore.getChunkReference(ChunkUtil.indexChunk(x >> 5, z >> 5));
        WorldChunk chunk = column == null ? null
                : chunkStore.getStore().getComponent(column, WorldChunk.getComponentType());
        return chunk == null ? null : chunk.getBlockEntity(x, y, z);
    }

    /**
     * Adds a block entity at that world block with the holder's components plus its BlockStateInfo
     * (loading the column if needed), replacing any earlier one there. World thread.
     */
    public static Ref<ChunkStore> addBlockEntity(World world, int x, int y, int z, Holder<ChunkStore> holder) {
        removeBlockEntity(world, x, y, z);
        WorldChunk chunk = WorldChunk.load(world.getChunkStore(), x >> 5, z >> 5);
        holder.putComponent(BlockStateInfo.getComponentType(),
                new BlockStateInfo(WorldChunk.blockIndex(x, y, z), chunk.getReference()));
        Ref<ChunkStore> ref = world.getChunkStore().getStore().addEntity(holder, AddReason.SPAWN);
        chunk.setBlockEntity(x, y, z, ref);
        return ref;
    }

    /** Removes the block entity at that world block, if any. World thread. */
    public static void removeBlockEntity(World world, int x, int y, int z) {
        Ref<ChunkStore> ref = getBlockEntity(world, x, y, z);
        if (ref != null) {
            WorldChunk chunk = world.getChunkStore().getStore().getComponent(
                    world.getChunkStore().getChunkReference(ChunkUtil.indexChunk(x >> 5, z >> 5)),
                    WorldChunk.getComponentType());
            chunk.setBlockEntity(x, y, z, null);
            ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
        }
    }

    /** Where a block entity sits: its column's ref and its block index in that column. */
    public static class BlockStateInfo implements Component<ChunkStore> {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE =
                ChunkStore.REGISTRY.registerComponent(BlockStateInfo.class, null);

        private final int index;
        private final Ref<ChunkStore> chunkRef;

        public BlockStateInfo(int index, Ref<ChunkStore> chunkRef) {
            this.index = index;
            this.chunkRef = chunkRef;
        }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() {
            return TYPE;
        }

        public Ref<ChunkStore> getChunkRef() {
            return chunkRef;
        }

        /** Writes the block's world position into {@code out}; false when its column is gone. */
        public boolean fillWorldPos(Store<ChunkStore> store, Vector3i out) {
            WorldChunk chunk = chunkRef == null || !chunkRef.isValid() ? null
                    : store.getComponent(chunkRef, WorldChunk.getComponentType());
            if (chunk == null) {
                return false;
            }
            out.set((chunk.getX() << 5) | (index & 31), index >> 10, (chunk.getZ() << 5) | ((index >> 5) & 31));
            return true;
        }

        /** Marks the block's column as changed, so it is saved with its new state. */
        public void markNeedsSaving(Store<ChunkStore> store) {
            WorldChunk chunk = chunkRef == null || !chunkRef.isValid() ? null
                    : store.getComponent(chunkRef, WorldChunk.getComponentType());
            if (chunk != null) {
                chunk.markNeedsSaving();
            }
        }
    }
}
