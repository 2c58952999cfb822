/* Stand-in for the game server's API, not the server itself: the upgradable-block component of a block entity (progression key, level, levels). */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Levels run from 0 (not upgraded) to {@link #getMaxLevel()}; level n is reached with {@code getLevel(n)}. */
public class AugmentBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, AugmentBlock> TYPE =
            ChunkStore.REGISTRY.registerComponent(AugmentBlock.class, null);

    private final String progressionKey;
    private final int progressionLevelOffset;
    private final AugmentBlockUpgradeLevel[] levels;
    private int currentLevel;

    public AugmentBlock(String progressionKey, int progressionLevelOffset, int currentLevel, AugmentBlockUpgradeLevel... levels) {
        this.progressionKey = progressionKey;
        this.progressionLevelOffset = progressionLevelOffset;
        this.currentLevel = currentLevel;
        this.levels = levels.clone();
    }

    public static ComponentType<ChunkStore, AugmentBlock> getComponentType() {
        return TYPE;
    }

    public String getProgressionKey() {
        return progressionKey;
    }

    /** Progression levels reached before this block's level 0 (for blocks that replace earlier ones). */
    public int getProgressionLevelOffset() {
        return progressionLevelOffset;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(int level) {
        this.currentLevel = level;
    }

    public int getMaxLevel() {
        return levels.length;
    }

    public boolean isMaxed() {
        return currentLevel >= levels.length;
    }

    /** The upgrade that reaches {@code level} (1 to max), or null. */
    public AugmentBlockUpgradeLevel getLevel(int level) {
        return level >= 1 && level <= levels.length ? levels[level - 1] : null;
    }
}
