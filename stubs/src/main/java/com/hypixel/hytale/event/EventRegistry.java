/* Stand-in for the game server's API, not the server itself: a plugin's view of the event bus; remembers what it registered. */
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public class EventRegistry {
    private final EventBus bus;
    private final List<Object> registrations = new ArrayList<>();

    public EventRegistry(EventBus bus) {
        this.bus = bus;
    }

    private synchronized void keep(Object registration) {
        registrations.add(registration);
    }

    /** Listens to every firing of {@code type}, at NORMAL priority. */
    public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
        registerGlobal(EventPriority.NORMAL, type, listener);
    }

    public <E> void registerGlobal(EventPriority priority, Class<E> type, Consumer<E> listener) {
        keep(bus.add(type, null, priority, listener, null));
    }

    /** Listens to firings of {@code type} made with {@code key} only (e.g. an asset class). */
    public <E> void register(Class<E> type, Object key, Consumer<E> listener) {
        keep(bus.add(type, key, EventPriority.NORMAL, listener, null));
    }

    /** Adds a stage to the async chain of {@code type}: it gets the future so far and returns the next. */
    public <E> void registerAsyncGlobal(EventPriority priority, Class<E> type,
                                        Function<CompletableFuture<E>, CompletableFuture<E>> stage) {
        keep(bus.add(type, null, priority, null, stage));
    }

    /** Removes every listener this registry added (the plugin shut down). */
    public synchronized void shutdown() {
        registrations.forEach(bus::remove);
        registrations.clear();
    }
}
