/* Stand-in for the game server's API, not the server itself: an asset pack, i.e. a folder of assets. */
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public class AssetPack {
    private final Path root;

    public AssetPack(Path root) {
        this.root = root;
    }

    /** The pack's folder. */
    public Path getRoot() {
        return root;
    }
}
