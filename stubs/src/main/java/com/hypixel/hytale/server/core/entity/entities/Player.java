/* Stand-in for the game server's API, not the server itself: the player entity component: world, game mode, saved data, pages and windows. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.registerComponent(Player.class, Player::new);

    private final PlayerConfigData playerConfigData = new PlayerConfigData();
    private final PageManager pageManager = new PageManager();
    private final WindowManager windowManager = new WindowManager();
    private volatile GameMode gameMode = GameMode.Adventure;
    private volatile World world;

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    /** The world the player's entity is in, or null while in none. */
    public World getWorld() {
        return world;
    }

    /** Called by the universe when the entity enters a world. */
    public void setWorld(World world) {
        this.world = world;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerConfigData getPlayerConfigData() {
        return playerConfigData;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }
}
