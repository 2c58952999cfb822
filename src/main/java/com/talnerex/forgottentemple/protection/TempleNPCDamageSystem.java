/*
 * Vetoes Damage events on the entities selected by the protection's query, and only inside the
 * world the manager reports as the temple. handle first asks the NPC protection for its verdict.
 * If that allowed the hit and spawn protection is on, it cancels hits from a player attacker on
 * targets standing in the manager's land area and strips their knockback. A LinkageError from the
 * protection sets the disabled flag, after which every call uses blocksAllDamage() instead;
 * nothing here ever clears the flag.
 */
package com.talnerex.forgottentemple.protection;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.npc.TempleNpcProtection;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cancels damage to temple NPCs matched by the active {@link TempleNpcProtection}.
 * Two independent vetoes:
 * <ul>
 *   <li><b>NPC protection:</b> the protection decides per NPC whether the damage is cancelled.</li>
 *   <li><b>Spawn protection:</b> while {@code ProtectNPCsAtSpawn} is on, player damage to NPCs
 *       standing in the spawn area is cancelled. Hits without a player attacker pass through.</li>
 * </ul>
 */
public class TempleNPCDamageSystem extends EntityEventSystem<EntityStore, Damage> {

    private static final Logger LOGGER = Logger.getLogger(TempleNPCDamageSystem.class.getName());

    private final TempleProtectionManager protectionManager;
    private final TempleNpcProtection protection;
    /**
     * Both suppliers are read on every handled event, so a settings change applies to the next hit
     * without rebuilding the system.
     */
    private final Supplier<Boolean> protectAtSpawnSupplier;
    private final Supplier<Boolean> debugSupplier;

    // Set once the NPC API throws a LinkageError. The system then falls back to
    // protection.blocksAllDamage() instead of logging on every hit.
    private volatile boolean disabled;

    public TempleNPCDamageSystem(TempleProtectionManager protectionManager,
                                 TempleNpcProtection protection,
                                 Supplier<Boolean> protectAtSpawnSupplier,
                                 Supplier<Boolean> debugSupplier) {
        super(Damage.class);
        this.protectionManager = protectionManager;
        this.protection = protection;
        this.protectAtSpawnSupplier = protectAtSpawnSupplier;
        this.debugSupplier = debugSupplier;
    }

    /**
     * Decision logic, separated from the ECS types.
     */
    static boolean cancels(boolean wholeTemple, boolean protectAtSpawn,
                           boolean byPlayer, boolean npcAtSpawn) {
        // Example: wholeTemple false, protectAtSpawn true, byPlayer true and npcAtSpawn false
        // gives false; the same with npcAtSpawn true gives true, and wholeTemple true alone always
        // gives true.
        return wholeTemple || (protectAtSpawn && byPlayer && npcAtSpawn);
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage event) {
        // Already cancelled elsewhere: nothing to add.
        if (event.isCancelled()) {
            return;
        }
        // Events from a store without a world, or from any world the manager does not recognise as
        // the temple, are left untouched.
        World world = store.getExternalData().getWorld();
        if (world == null || !protectionManager.isTempleWorld(world)) {
            return;
        }

        boolean cancel;
        if (disabled) {
            // Incompatible NPC API: fall back to the whole-temple gate.
            cancel = protection.blocksAllDamage();
        } else {
            try {
                // The protection judges the entity in this chunk row, identified by the reference
                // taken for the event's index.
                cancel = protection.cancelsDamage(store, archetypeChunk.getReferenceTo(index));
            } catch (LinkageError failure) {
                // Handled here rather than rethrown out of handle(): one log line, then the fallback.
                disabled = true;
                LOGGER.log(Level.WARNING,
                        "NPC protection disabled: this server's NPC API is not supported (" + failure + ")");
                cancel = protection.blocksAllDamage();
            }
        }

        // Spawn protection: player hits on NPCs standing in the spawn area are cancelled
        // and the target loses its knockback.
        if (!cancel && protectAtSpawnSupplier.get()) {
            Ref<EntityStore> target = archetypeChunk.getReferenceTo(index);
            // With the first two arguments fixed, this reduces to playerAttacker returning
            // non-null and the target's position lying inside the land area; a target without a
            // transform counts as outside.
            if (cancels(false, true, TempleDamageSystem.playerAttacker(event) != null,
                    protectionManager.isInProtectedLandArea(store, target))) {
                cancel = true;
                // Done through the command buffer rather than the store. Only this spawn veto
                // strips knockback; a hit cancelled by the protection branch keeps it.
                commandBuffer.tryRemoveComponent(target, KnockbackComponent.getComponentType());
            }
        }

        // Only ever sets cancelled; an allowed hit leaves the flag as it was, which is false given
        // the early return above.
        if (cancel) {
            event.setCancelled(true);
        }
        if (debugSupplier.get()) {
            LOGGER.log(Level.INFO, "[NPCDamage] {0}", cancel ? "DENIED" : "ALLOWED");
        }
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // handle only sees damage to entities matching this component query, so hits on anything
        // else never reach the protection.
        return protection.npcs().componentType();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return Collections.singleton(RootDependency.first());
    }
}
