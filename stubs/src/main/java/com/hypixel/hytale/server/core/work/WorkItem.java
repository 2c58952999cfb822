/* Stand-in for the game server's API, not the server itself: a unit of background work with a result. */
package com.hypixel.hytale.server.core.work;

import java.util.concurrent.CompletableFuture;

public class WorkItem<T> {
    private final CompletableFuture<T> future;

    private WorkItem(CompletableFuture<T> future) {
        this.future = future;
    }

    /** Work already done with this result. */
    public static <T> WorkItem<T> completed(T result) {
        return new WorkItem<>(CompletableFuture.completedFuture(result));
    }

    /** The result, as a future. */
    public CompletableFuture<T> getFuture() {
        return future;
    }
}
