/* Stand-in for the game server's API, not the server itself: a block type asset with its states, tags and bench. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Block types live in one asset map; a block's numeric id is its index there. Index 0 is
 * {@link #EMPTY} (no block) and index 1 is {@link #UNKNOWN}. A base block type is its own
 * "default" state; {@link #addState} registers a further state as its own block type under its
 * own key. Launcher and tests fill the map with {@link #register} and {@link #addState}.
 */
public class BlockType {
    public static final String EMPTY = "Empty";
    public static final String UNKNOWN = "Unknown";
    public static final String DEFAULT_STATE = "default";
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final BlockTypeAssetMap<String, BlockType> ASSET_MAP = new BlockTypeAssetMap<>();

    static {
        register(new BlockType(EMPTY, null));
        register(new BlockType(UNKNOWN, null));
    }

    private final String id;
    private final Bench bench;
    private final Data data;
    private final BlockType base;
    /** State name to block key, on the base only. */
    private final Map<String, String> states = new ConcurrentHashMap<>();

    /** A base block type with an optional bench and its tags. */
    public BlockType(String id, Bench bench, String... tags) {
        this(id, bench, null, tags);
    }

    private BlockType(String id, Bench bench, BlockType base, String[] tags) {
        this.id = id;
        this.bench = bench;
        this.base = base;
        IntSet indexes = new IntOpenHashSet();
        for (String tag : tags) {
            indexes.add(AssetRegistry.getOrCreateTagIndex(tag));
        }
        this.data = new Data(indexes);
        if (base == null) {
            states.put(DEFAULT_STATE, id);
        }
    }

    public static BlockTypeAssetMap<String, BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    /** Adds (or replaces) the block type in the asset map and fires LoadedAssetsEvent for it; returns its numeric id. */
    public static int register(BlockType type) {
        int index = ASSET_MAP.register(type.id, type);
        EventBus.get().dispatch(BlockType.class, new LoadedAssetsEvent<>(BlockType.class, Map.of(type.id, type)));
        return index;
    }

    /**
     * Registers the state {@code state} of this base block as a block type under {@code key},
     * sharing this block's bench and the given tags; returns it.
     */
    public BlockType addState(String state, String key, String... tags) {
        if (base != null) {
            throw new IllegalStateException(id + " is a state, not a base block type");
        }
        BlockType variant = new BlockType(key, bench, this, tags);
        states.put(state, key);
        register(variant);
        return variant;
    }

    /** The block's numeric id, or UNKNOWN's id after logging {@code message} (MessageFormat, {0} = key). */
    public static int getBlockIdOrUnknown(String key, String message, Object... params) {
        int index = ASSET_MAP.getIndex(key);
        if (index >= 0) {
            return index;
        }
        Object[] args = params.length == 0 ? new Object[] {key} : params;
        LOGGER.at(Level.WARNING).log("%s", MessageFormat.format(message, args));
        return ASSET_MAP.getIndex(UNKNOWN);
    }

    public String getId() {
        return id;
    }

    public Bench getBench() {
        return bench;
    }

    public Data getData() {
        return data;
    }

    /** For a state block: the key of its base block (the default state); for a base: null. */
    public String getDefaultStateKey() {
        return base == null ? null : base.id;
    }

    /** The key of the block type showing the named state of this block's family, or null. */
    public String getBlockKeyForState(String state) {
        return family().states.get(state);
    }

    /** The state name {@code block} shows within this block's family, or null if not of the family. */
    public String getStateForBlock(BlockType block) {
        for (Map.Entry<String, String> e : family().states.entrySet()) {
            if (e.getValue().equals(block.id)) {
                return e.getKey();
            }
        }
        return null;
    }

    private BlockType family() {
        return base == null ? this : base;
    }

    /** Asset data: the indexes of the block's tags (see AssetRegistry). */
    public static class Data {
        private final IntSet expandedTagIndexes;

        Data(IntSet expandedTagIndexes) {
            this.expandedTagIndexes = expandedTagIndexes;
        }

        public IntSet getExpandedTagIndexes() {
            return expandedTagIndexes;
        }
    }
}
