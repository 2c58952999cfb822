/* Stand-in for the game server's API, not the server itself: damage about to be dealt to the entity it is invoked on; cancelling prevents it. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Damage extends CancellableEcsEvent {
    private final Source source;
    private final int damageCauseIndex;

    /** @param damageCauseIndex index of the cause in {@link DamageCause#getAssetMap()} */
    public Damage(Source source, int damageCauseIndex) {
        this.source = source;
        this.damageCauseIndex = damageCauseIndex;
    }

    /** Where the damage comes from. */
    public Source getSource() {
        return source;
    }

    public int getDamageCauseIndex() {
        return damageCauseIndex;
    }

    /** Origin of a damage. */
    public interface Source {
    }

    /** Damage dealt by an entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        /** The attacking entity. */
        public Ref<EntityStore> getRef() {
            return ref;
        }
    }
}
