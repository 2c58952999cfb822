/*
 * Decides whether damage to a player in the temple world is cancelled, and removes knockback in
 * some of the cancelled cases. handle keeps only uncancelled damage in the temple world on
 * entities that have both Player and PlayerRef. It then applies cancelsPlayerDamage, and only when
 * that lets the damage through does it look for a player attacker and apply cancelsPvP. Both
 * verdicts are static functions of booleans, while the suppliers are read fresh on each event, so
 * settings can change at runtime.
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
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * PvP and player-damage protection in the Temple world.
 *
 * <p>Player damage is cancelled by god mode, by the safe spawn area for a victim inside it,
 * and for fall damage when fall damage is disabled. PvP is cancelled when it is disabled or,
 * with safe spawn on, when either side stands in the safe spawn area. Attacks from
 * non-players are never cancelled by the PvP rules.
 */
public class TempleDamageSystem extends EntityEventSystem<EntityStore, Damage> {
    private static final Logger LOGGER = Logger.getLogger(TempleDamageSystem.class.getName());

    private final TempleProtectionManager protectionManager;
    /**
     * Each supplier is queried during handle and never cached, so configuration changes apply to
     * the next damage event.
     */
    private final Supplier<Boolean> disablePvPSupplier;
    private final Supplier<Boolean> disableFallDamageSupplier;
    private final Supplier<Boolean> godModeSupplier;
    private final Supplier<Boolean> safeSpawnSupplier;
    private final Supplier<Boolean> debugSupplier;

    public TempleDamageSystem(
            TempleProtectionManager protectionManager,
            Supplier<Boolean> disablePvPSupplier,
            Supplier<Boolean> disableFallDamageSupplier,
            Supplier<Boolean> godModeSupplier,
            Supplier<Boolean> safeSpawnSupplier,
            Supplier<Boolean> debugSupplier) {
        super(Damage.class);
        this.protectionManager = protectionManager;
        this.disablePvPSupplier = disablePvPSupplier;
        this.disableFallDamageSupplier = disableFallDamageSupplier;
        this.godModeSupplier = godModeSupplier;
        this.safeSpawnSupplier = safeSpawnSupplier;
        this.debugSupplier = debugSupplier;
    }

    /**
     * Verdict on damage a player is about to take. God mode cancels everything, as does the
     * safe spawn area for a victim inside it; otherwise only fall damage is cancelled, and
     * only when fall damage is disabled.
     */
    static boolean cancelsPlayerDamage(boolean isFallDamage, boolean victimInSafeSpawn,
                                       boolean godMode, boolean safeSpawnEnabled, boolean noFallDamage) {
        // Example: with god mode off, safe spawn on and the victim outside the area, fall damage
        // with noFallDamage true is still cancelled by the last line.
        if (godMode) return true;
        if (safeSpawnEnabled && victimInSafeSpawn) return true;
        return isFallDamage && noFallDamage;
    }

    /**
     * Verdict on a player-on-player hit: always cancelled when PvP is disabled, otherwise
     * when safe spawn is enabled and either side stands in the safe spawn area.
     */
    static boolean cancelsPvP(boolean disablePvP, boolean safeSpawnEnabled,
                              boolean attackerInSafeSpawn, boolean victimInSafeSpawn) {
        // Example: with disablePvP false and safeSpawnEnabled true, an attacker inside the area
        // hitting a victim outside it gives true.
        if (disablePvP) return true;
        return safeSpawnEnabled && (attackerInSafeSpawn || victimInSafeSpawn);
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage event) {

        boolean debug = debugSupplier.get();

        // Damage already cancelled elsewhere is skipped entirely, knockback included.
        if (event.isCancelled()) {
            return;
        }

        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        // Only apply to temple world
        if (!protectionManager.isTempleWorld(world)) {
            return;
        }

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);

        // Only players are protected
        Player victim = store.getComponent(victimRef, Player.getComponentType());
        PlayerRef victimRefComponent = store.getComponent(victimRef, PlayerRef.getComponentType());
        // Damage to non-players is never cancelled by this system.
        if (victim == null || victimRefComponent == null) {
            return;
        }

        boolean isFallDamage = false;
        // Fall damage is recognised by the cause asset's id matching "Fall" case-insensitively; an
        // unknown cause index leaves isFallDamage false.
        var damageCause = DamageCause.getAssetMap().getAsset(event.getDamageCauseIndex());
        if (damageCause != null) {
            isFallDamage = "Fall".equalsIgnoreCase(damageCause.getId());
        }

        boolean godMode = godModeSupplier.get();
        boolean safeSpawn = safeSpawnSupplier.get();
        // Short-circuits the area lookup when safe spawn is off, so victimInSafeSpawn is false in
        // that case.
        boolean victimInSafeSpawn = safeSpawn && protectionManager.isInProtectedLandArea(store, victimRef);
        if (debug) {
            LOGGER.log(Level.INFO, "[Damage] cause={0} godMode={1} safeSpawn={2} victimAtSpawn={3}",
                    new Object[]{damageCause, godMode, safeSpawn, victimInSafeSpawn});
        }

        if (cancelsPlayerDamage(isFallDamage, victimInSafeSpawn, godMode, safeSpawn,
                disableFallDamageSupplier.get())) {
            if (debug) {
                LOGGER.log(Level.INFO, "[Damage] DENIED - player protection (god mode, safe spawn or fall damage)");
            }
            event.setCancelled(true);
            // God mode cancels the damage but leaves knockback alone; only a cancellation with the
            // victim inside the safe area removes the KnockbackComponent.
            if (victimInSafeSpawn && !godMode) {
                // Safe spawn suppresses the knockback too.
                commandBuffer.tryRemoveComponent(victimRef, KnockbackComponent.getComponentType());
            }
            return;
        }

        // Reached only when the victim is outside the safe area or safe spawn is off, and the
        // damage was not cancelled as player damage.
        PlayerRef attackerRef = playerAttacker(event);
        if (attackerRef == null) {
            // Environment, an NPC, or gone - nothing here is PvP.
            return;
        }

        boolean attackerInSafeSpawn = false;
        // With safe spawn off, the attacker's position is never read.
        if (safeSpawn) {
            Transform transform = attackerRef.getTransform();
            Vector3d position = transform == null ? null : transform.getPosition();
            // A missing transform or position counts as outside the area.
            attackerInSafeSpawn = position != null
                    && protectionManager.isInProtectedLandArea(position.x, position.z);
        }

        // On this path victimInSafeSpawn is always false, because a victim inside the area with
        // safe spawn on was cancelled earlier. Only disablePvP or the attacker's position can
        // cancel the hit here.
        if (cancelsPvP(disablePvPSupplier.get(), safeSpawn, attackerInSafeSpawn, victimInSafeSpawn)) {
            if (debug) {
                LOGGER.log(Level.INFO, "[Damage] DENIED - PvP (disabled, or attacker in the safe spawn area)");
            }
            event.setCancelled(true);
            // With PvP disabled and the attacker outside the area, the hit is cancelled but
            // knockback is kept.
            if (attackerInSafeSpawn) {
                // Suppress the knockback of a hit coming from the safe spawn area.
                commandBuffer.tryRemoveComponent(victimRef, KnockbackComponent.getComponentType());
            }
        }
    }

    /**
     * The attacking player, or {@code null} when the damage did not come from a valid
     * entity that is a {@link Player}.
     */
    @Nullable
    static PlayerRef playerAttacker(@Nonnull Damage event) {
        // Any source that is not an entity source yields null.
        if (!(event.getSource() instanceof Damage.EntitySource entitySource)) {
            return null;
        }
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) {
            return null;
        }
        Store<EntityStore> attackerStore = attackerRef.getStore();
        if (attackerStore == null) {
            return null;
        }
        try {
            // An entity without a Player component yields null; a player that lacks a PlayerRef
            // component also yields null.
            if (attackerStore.getComponent(attackerRef, Player.getComponentType()) == null) {
                return null;
            }
            return attackerStore.getComponent(attackerRef, PlayerRef.getComponentType());
        } catch (Exception e) {
            // The entity may vanish between the validity check and the component lookups.
            return null;
        }
    }

    @Nullable
    public Query<EntityStore> getQuery() {
        // Only entities with PlayerRef receive damage events in this system.
        return PlayerRef.getComponentType();
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return Collections.<Dependency<EntityStore>>singleton(RootDependency.first());
    }
}
