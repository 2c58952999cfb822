/* Stand-in for the game server's API, not the server itself: the result of generating one chunk column. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

public class GeneratedChunk {
    private final GeneratedBlockChunk blockChunk = new GeneratedBlockChunk();

    public GeneratedBlockChunk getBlockChunk() {
        return blockChunk;
    }
}
