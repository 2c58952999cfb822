/* Stand-in for the game server's API, not the server itself: knows the base asset pack. */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;

import java.nio.file.Path;

public final class AssetModule {
    private static final AssetModule INSTANCE = new AssetModule();

    private volatile AssetPack basePack;

    private AssetModule() {
    }

    public static AssetModule get() {
        return INSTANCE;
    }

    /** The base pack, or null until {@link #setBaseAssetRoot} was called. */
    public AssetPack getBaseAssetPack() {
        return basePack;
    }

    /** Set by the launcher or a test: the base asset pack's folder. */
    public static void setBaseAssetRoot(Path root) {
        INSTANCE.basePack = root == null ? null : new AssetPack(root);
    }
}
