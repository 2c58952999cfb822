/* Stand-in for the game server's API, not the server itself: the configured world generator of a world. */
package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

/** Decoded from a world config's "WorldGen" document through {@link #CODEC}, whose "Type" names the provider. */
public interface IWorldGenProvider {
    BuilderCodecMapCodec<IWorldGenProvider> CODEC = new BuilderCodecMapCodec<>("Type");

    IWorldGen getGenerator();
}
