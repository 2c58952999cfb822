/* Stand-in for the game server's API, not the server itself: the packet handler of a player in the game. */
package com.hypixel.hytale.server.core.io.handlers.game;

import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class GamePacketHandler extends PacketHandler {
    private final PlayerRef playerRef;

    public GamePacketHandler(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
