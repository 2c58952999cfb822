/* Stand-in for the game server's API, not the server itself: the key/value payload a UI event binding sends back. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Payload of an event binding. A key starting with {@code @} holds a value selector (for example
 * {@code "#Row #CheckBox.Value"}) whose current value the client sends; other keys hold literals.
 */
public final class EventData {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    /** The entries in insertion order (read-only). */
    public Map<String, String> entries() {
        return Collections.unmodifiableMap(entries);
    }
}
