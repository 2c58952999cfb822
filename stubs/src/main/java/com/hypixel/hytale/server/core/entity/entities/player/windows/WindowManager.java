/* Stand-in for the game server's API, not the server itself: the windows a player has open. */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WindowManager {
    private final List<Window> windows = new CopyOnWriteArrayList<>();

    /** The open windows, in the order they were opened. */
    public List<Window> getWindows() {
        return List.copyOf(windows);
    }

    public void openWindow(Window window) {
        windows.add(window);
    }
}
