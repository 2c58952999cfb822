/*
 * Keeps the owner link of goblin breach copy events intact across saves by listening to entities
 * that carry a WorldEvent component. When such an entity is restored from a save, it looks up the
 * owner by the event's uuid in the shared BreachCopyOwners store. It then walks the event's stage
 * tree and binds every EventPlayerLocation reached through a LocationCondition to that owner. A
 * permanent removal drops the owner entry, while unloading keeps it. The location field is
 * resolved once by reflection at class load, and binding becomes a no-op returning 0 if that
 * fails.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.adventure.worldevents.condition.EventCondition;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.LocationCondition;
import com.hypixel.hytale.builtin.adventure.worldevents.event.Fork;
import com.hypixel.hytale.builtin.adventure.worldevents.event.Stage;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.builtin.adventure.worldevents.system.WorldEventInitSystem;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Binds breach copies loaded from a save back to the player who owns them,
 * and forgets the owner when a copy is removed.
 *
 * <p>Ordered after {@code WorldEventInitSystem}. Copies without a saved owner
 * are placed like the first breach.
 */
final class BreachCopySystem extends RefSystem<EntityStore> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * The {@code location} field of {@code LocationCondition}, read by
     * reflection; {@code null} when it is not available.
     */
    @Nullable
    private static final Field LOCATION = locationField();

    /**
     * Shared owner store keyed by event uuid: read when a copy loads and cleared when it is
     * removed for good.
     */
    private final BreachCopyOwners owners;

    BreachCopySystem(@Nonnull BreachCopyOwners owners) {
        this.owners = owners;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return WorldEvent.getComponentType();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        // Runs after WorldEventInitSystem's handlers for the same entity, so the event's stage and
        // root are in place before bindOwner walks them.
        return Set.of(new SystemDependency<>(Order.AFTER, WorldEventInitSystem.class));
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Only entities restored from a save are rebound; copies added for any other reason are
        // skipped here.
        if (reason != AddReason.LOAD) {
            return;
        }
        WorldEvent event = store.getComponent(ref, WorldEvent.getComponentType());
        // Only the copy event asset is handled; other world events pass through untouched.
        if (event == null
                || !"ForgottenTemple_Goblin_Breach_Copy_Event".equals(event.asset)) {
            return;
        }
        UUID owner = this.owners.owner(event.uuid);
        if (owner == null) {
            LOGGER.at(Level.WARNING).log(
                    "Phasing: breach copy %s has no saved owner; it is placed like the first breach",
                    event.uuid);
            return;
        }
        // A count of 0 is still logged as resumed; it happens when the reflected field is
        // unavailable or the tree holds no player location that accepts the owner.
        int bound = bindOwner(event, owner);
        LOGGER.at(Level.INFO).log(
                "Phasing: resumed breach copy %s of %s at stage %d (%d locations)",
                event.uuid, owner, event.stage.id(), bound);
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Only a permanent removal forgets the owner; an unload keeps the entry so a later LOAD of
        // the same event can find it again.
        if (reason != RemoveReason.REMOVE) {
            return;
        }
        // The component is read through the command buffer while the entity is being removed.
        WorldEvent event = commandBuffer.getComponent(ref, WorldEvent.getComponentType());
        if (event == null
                || !"ForgottenTemple_Goblin_Breach_Copy_Event".equals(event.asset)) {
            return;
        }
        this.owners.remove(event.uuid);
    }

    /**
     * Binds every player location in the event's stage tree to {@code owner}.
     *
     * @return locations bound
     */
    static int bindOwner(@Nonnull WorldEvent event, @Nonnull UUID owner) {
        Field field = LOCATION;
        if (field == null) {
            return 0;
        }
        // A one-element array is passed to the walk as its context and arrives in the callback as
        // count, so increments there land in bound[0].
        int[] bound = {0};
        Stage.walk(event.root, bound, (stage, count) -> {
            for (Fork fork : stage.forks()) {
                for (EventCondition condition : fork.conditions()) {
                    // Counts only conditions whose reflected location is an EventPlayerLocation
                    // whose bindOwner returns true; with three such locations where one returns
                    // false, the result is 2.
                    if (condition instanceof LocationCondition location
                            && locationOf(field, location) instanceof EventPlayerLocation player
                            && player.bindOwner(owner)) {
                        count[0]++;
                    }
                }
            }
            return null;
        });
        return bound[0];
    }

    @Nullable
    private static Object locationOf(@Nonnull Field field, @Nonnull LocationCondition condition) {
        try {
            return field.get(condition);
        } catch (IllegalAccessException failure) {
            // A null result fails the instanceof test in bindOwner, so that condition is skipped
            // rather than aborting the walk.
            return null;
        }
    }

    @Nullable
    private static Field locationField() {
        try {
            // getDeclaredField finds only a field declared on LocationCondition itself, not one
            // inherited; setAccessible can throw a runtime exception, which the catch below also
            // takes.
            Field field = LocationCondition.class.getDeclaredField("location");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException | RuntimeException failure) {
            // Resumed copies then keep their spawn placement.
            LOGGER.at(Level.WARNING).log(
                    "Phasing: this server's LocationCondition has no 'location' field;"
                            + " resumed breach copies are placed like the first breach");
            // A null field makes every later bindOwner call return 0 without walking.
            return null;
        }
    }
}
