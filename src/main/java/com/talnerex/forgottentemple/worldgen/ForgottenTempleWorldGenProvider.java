/*
 * Exposes ForgottenTempleWorldGen as a world generator provider whose codec declares no fields, so
 * its configuration carries nothing to decode.
 */
package com.talnerex.forgottentemple.worldgen;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import javax.annotation.Nonnull;

public class ForgottenTempleWorldGenProvider implements IWorldGenProvider {

    public static final BuilderCodec<ForgottenTempleWorldGenProvider> CODEC =
            BuilderCodec.builder(
                    ForgottenTempleWorldGenProvider.class, ForgottenTempleWorldGenProvider::new)
                    .build();

    @Nonnull
    @Override
    public IWorldGen getGenerator() {
        // A new generator per call; resolved ids live in static fields, so instances share them.
        return new ForgottenTempleWorldGen();
    }
}
