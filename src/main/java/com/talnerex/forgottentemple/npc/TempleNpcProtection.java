/*
 * Decides, for each NPC, whether incoming damage is cancelled and how its Invulnerable component
 * is set. Two external settings drive it: a global damageable switch and a per-category protection
 * predicate. These are combined with the role and category that TempleNpcs resolves. The static
 * helpers hold the decision rules, while the instance methods fetch the role and carry out the
 * result: apply works through a command buffer, and applyAll runs it over every chunk holding the
 * NPC component. A linkage failure inside apply sets a flag that turns every later apply into a
 * no-op.
 */
package com.talnerex.forgottentemple.npc;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Damage protection for temple NPCs:
 * <ul>
 *   <li>{@code npcDamageable} decides whether any damage reaches an NPC at all.</li>
 *   <li>{@code groupProtected} decides which categories are protected. Hostiles keep the
 *       invulnerability their role asks for.</li>
 * </ul>
 *
 * <p>The NPC type is touched only through {@link TempleNpcs}; a {@link LinkageError} from it
 * disables the invulnerability toggles instead of failing the caller.</p>
 */
public final class TempleNpcProtection {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final TempleNpcs npcs;
    private final BooleanSupplier npcDamageable;
    private final Predicate<TempleNpcGroup> groupProtected;
    /**
     * Written only on the first LinkageError and never cleared; volatile so that threads calling
     * apply later see it.
     */
    private volatile boolean disabled;

    /**
     * The outcome of invulnerability(): drop the component, ensure it exists, or leave it as it
     * is.
     */
    enum Invulnerability { KEEP, REMOVE, RESTORE }

    /** @param npcDamageable whether NPCs can take damage at all
     *  @param groupProtected which categories are protected from damage */
    public TempleNpcProtection(@Nonnull TempleNpcs npcs,
                               @Nonnull BooleanSupplier npcDamageable,
                               @Nonnull Predicate<TempleNpcGroup> groupProtected) {
        this.npcs = npcs;
        this.npcDamageable = npcDamageable;
        this.groupProtected = groupProtected;
    }

    /** Whether all damage to NPCs is blocked, because NPCs are not damageable. */
    public boolean blocksAllDamage() {
        return !npcDamageable.getAsBoolean();
    }

    /** The NPC API this protection works through. */
    public TempleNpcs npcs() { return npcs; }

    static boolean cancelsDamage(boolean npcDamageable, @Nullable TempleNpcGroup group,
                                 @Nonnull Predicate<TempleNpcGroup> groupProtected) {
        // Reads as !npcDamageable || (group != null && protected). With damage enabled, an NPC
        // without a category is never shielded; with damage disabled, every NPC is.
        return !npcDamageable || group != null && groupProtected.test(group);
    }

    static Invulnerability invulnerability(@Nullable TempleNpcGroup group, boolean roleInvulnerable,
                                           @Nonnull Predicate<TempleNpcGroup> groupProtected) {
        // With no category, the component is left untouched.
        if (group == null) return Invulnerability.KEEP;
        // A hostile keeps the invulnerability its role asks for.
        if (group == TempleNpcGroup.HOSTILES) {
            // Hostiles ignore the protection predicate, so marking HOSTILES as protected changes
            // nothing here.
            return roleInvulnerable ? Invulnerability.RESTORE : Invulnerability.KEEP;
        }
        // An unprotected group loses any invulnerability it has.
        if (!groupProtected.test(group)) {
            // The setting beats the role: an unprotected WILDLIFE NPC whose role is invulnerable
            // still loses the component.
            return Invulnerability.REMOVE;
        }
        // A protected category is not made invulnerable here. An NPC whose role isn't invulnerable
        // keeps its current state, and damage to it is stopped through cancelsDamage instead.
        return roleInvulnerable ? Invulnerability.RESTORE : Invulnerability.KEEP;
    }

    /** Whether damage to {@code npc} is to be cancelled. */
    public boolean cancelsDamage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npc) {
        // Checked before any role lookup, so when damage is switched off no NPC access is needed.
        if (blocksAllDamage()) return true;
        Role role = npcs.role(store, npc);
        // Passes true for the damageable flag because the false case already returned above; an
        // entity with no role is not shielded.
        return role != null && cancelsDamage(true, npcs.group(role), groupProtected);
    }

    /**
     * Sets the {@link Invulnerable} component of one NPC: removed when its group is
     * unprotected, restored when its role is invulnerable, left alone otherwise. Does nothing
     * when the entity has no role.
     */
    public void apply(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npc,
                      @Nonnull CommandBuffer<EntityStore> commands) {
        if (disabled) return;
        try {
            Role role = npcs.role(store, npc);
            if (role == null) return;
            // A role that gets no category comes back as KEEP.
            switch (invulnerability(npcs.group(role), role.isInvulnerable(), groupProtected)) {
                // Changes are queued on the command buffer instead of being made on the store
                // directly.
                case REMOVE -> commands.tryRemoveComponent(npc, Invulnerable.getComponentType());
                case RESTORE -> commands.ensureComponent(npc, Invulnerable.getComponentType());
                case KEEP -> {}
            }
        } catch (LinkageError failure) {
            // From here on, every apply on this object returns at once.
            disabled = true;
            LOGGER.at(Level.WARNING).withCause(failure).log(
                    "Temple NPC invulnerability toggles disabled: this server's NPC API is not supported");
        }
    }

    /** Runs {@link #apply} for every NPC in {@code world}. */
    public void applyAll(@Nonnull World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Only chunks holding the resolved NPC component are visited, and each chunk's command
        // buffer is handed to apply.
        store.forEachChunk(npcs.componentType(), (chunk, commands) -> {
            for (int i = 0, size = chunk.size(); i < size; i++) {
                apply(store, chunk.getReferenceTo(i), commands);
            }
        });
    }
}
