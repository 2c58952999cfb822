/* Stand-in for the game server's API, not the server itself: the query of augment blocks placed in the world. */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class AugmentBlocksSpatialSystem {
    /** Block entities carrying an AugmentBlock and a block position. */
    public static final Query<ChunkStore> QUERY =
            Query.and(AugmentBlock.getComponentType(), BlockModule.BlockStateInfo.getComponentType());

    private AugmentBlocksSpatialSystem() {
    }
}
