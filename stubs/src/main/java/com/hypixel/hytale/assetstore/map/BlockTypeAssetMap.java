/* Stand-in for the game server's API, not the server itself: block type assets by key and by numeric index. */
package com.hypixel.hytale.assetstore.map;

/** The asset map of block types; a block's index is its numeric id. */
public class BlockTypeAssetMap<K, T> extends IndexedAssetMap<K, T> {
}
