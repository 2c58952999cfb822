/* Stand-in for the game server's API, not the server itself: the one event bus every plugin registers on and the server fires into. */
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Listeners are kept per event class. A global listener hears every firing of its class; a keyed
 * listener only firings made with an equal key. Sync dispatch runs the sync listeners by priority;
 * async dispatch chains every listener onto one future, also by priority, sync ones as
 * {@code thenApply} stages, and the future's result is the event each next stage receives.
 */
public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long sequence;

    private EventBus() {
    }

    public static EventBus get() {
        return INSTANCE;
    }

    private record Listener(Class<?> type, Object key, EventPriority priority, long order,
                            Consumer<Object> sync,
                            Function<CompletableFuture<Object>, CompletableFuture<Object>> async) {
        boolean matches(Class<?> eventType, Object eventKey) {
            return type.isAssignableFrom(eventType) && (key == null || Objects.equals(key, eventKey));
        }
    }

    @SuppressWarnings("unchecked")
    <E> Object add(Class<? super E> type, Object key, EventPriority priority, Consumer<? super E> sync,
                   Function<CompletableFuture<E>, CompletableFuture<E>> async) {
        Listener l;
        synchronized (this) {
            l = new Listener(type, key, priority, sequence++, (Consumer<Object>) sync,
                    (Function<CompletableFuture<Object>, CompletableFuture<Object>>) (Object) async);
        }
        listeners.add(l);
        return l;
    }

    void remove(Object registration) {
        listeners.remove(registration);
    }

    private List<Listener> matching(Class<?> type, Object key) {
        List<Listener> found = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.matches(type, key)) found.add(l);
        }
        found.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        return found;
    }

    /** Fires an unkeyed event to its sync listeners, by priority; returns the event. */
    public <E> E dispatch(E event) {
        return dispatch(null, event);
    }

    /** Fires a keyed event: global listeners and the listeners of {@code key} hear it. */
    public <E> E dispatch(Object key, E event) {
        for (Listener l : matching(event.getClass(), key)) {
            if (l.sync() == null) continue;
            try {
                l.sync().accept(event);
            } catch (RuntimeException failure) {
                System.err.println("[EventBus] listener of " + event.getClass().getSimpleName() + " failed");
                failure.printStackTrace();
            }
        }
        return event;
    }

    /**
     * Fires an event through every listener chained on one future, by priority. The returned
     * future completes with the event the last stage produced.
     */
    @SuppressWarnings("unchecked")
    public <E> CompletableFuture<E> dispatchAsync(E event) {
        CompletableFuture<Object> future = CompletableFuture.completedFuture(event);
        for (Listener l : matching(event.getClass(), null)) {
            if (l.async() != null) {
                future = l.async().apply(future);
            } else {
                Consumer<Object> sync = l.sync();
                future = future.thenApply(e -> {
                    sync.accept(e);
                    return e;
                });
            }
        }
        return (CompletableFuture<E>) future;
    }
}
