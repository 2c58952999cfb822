/* Stand-in for the game server's API, not the server itself: the one handle of an entity in a store; compared by identity. */
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    /** Components the entity holds; read and written only through the store. */
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new HashMap<>();
    private volatile boolean valid;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    /** The store the entity lives (or lived) in. */
    public Store<ECS_TYPE> getStore() {
        return store;
    }

    /** True while the entity is in its store. */
    public boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "Ref@" + Integer.toHexString(System.identityHashCode(this)) + (valid ? "" : "(invalid)");
    }
}
