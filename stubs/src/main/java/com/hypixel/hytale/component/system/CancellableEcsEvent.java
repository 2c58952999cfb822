/* Stand-in for the game server's API, not the server itself: an ECS event that systems may cancel. */
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent extends EcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
