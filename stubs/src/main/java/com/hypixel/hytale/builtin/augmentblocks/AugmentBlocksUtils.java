/* Stand-in for the game server's API, not the server itself: reads and changes the block an augment block entity stands for. */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

/** World thread. The block entity itself is kept; only the block at its position changes. */
public final class AugmentBlocksUtils {
    private AugmentBlocksUtils() {
    }

    /** The block type at the block entity's position, or null when unknown. */
    public static BlockType currentBlockType(Store<ChunkStore> store, Ref<ChunkStore> ref) {
        Vector3i at = new Vector3i();
        WorldChunk chunk = column(store, ref, at);
        return chunk == null ? null : BlockType.getAssetMap().getAsset(chunk.getBlock(at.x, at.y, at.z));
    }

    /** Shows the named state of the block's family at its position; false if there is no such state. */
    public static boolean applyState(World world, Store<ChunkStore> store, Ref<ChunkStore> ref, String state) {
        BlockType current = currentBlockType(store, ref);
        String key = current == null ? null : current.getBlockKeyForState(state);
        return key != null && replaceBlock(world, store, ref, key);
    }

    /** Puts the block {@code blockKey} at the block entity's position, keeping filler and rotation. */
    public static boolean replaceBlock(World world, Store<ChunkStore> store, Ref<ChunkStore> ref, String blockKey) {
        int id = BlockType.getAssetMap().getIndex(blockKey);
        Vector3i at = new Vector3i();
        WorldChunk chunk = id < 0 ? null : column(store, ref, at);
        return chunk != null && chunk.setBlock(at.x, at.y, at.z, id,
                chunk.getFiller(at.x, at.y, at.z), chunk.getRotation(at.x, at.y, at.z));
    }

    private static WorldChunk column(Store<ChunkStore> store, Ref<ChunkStore> ref, Vector3i out) {
        BlockModule.BlockStateInfo info = ref == null || !ref.isValid() ? null
                : store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
        if (info == null || !info.fillWorldPos(store, out)) return null;
        return store.getComponent(info.getChunkRef(), WorldChunk.getComponentType());
    }
}
