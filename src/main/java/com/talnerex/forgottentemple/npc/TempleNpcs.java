/*
 * Binds at runtime to whichever NPC component class the server provides. It tries each name in
 * NPC_CLASSES through reflection and keeps the first that yields both a component type and a
 * getRole handle. Once resolve succeeds, role reads an entity's NPC component and invokes that
 * handle. group then turns the role into a TempleNpcGroup, checking the hand lists first and
 * otherwise the server's Passive, Neutral and Aggressive NPC group sets. Instances are immutable
 * and are created only through resolve.
 */
package com.talnerex.forgottentemple.npc;

import com.hypixel.hytale.builtin.tagset.TagSetPlugin;
import com.hypixel.hytale.builtin.tagset.config.NPCGroup;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The only class in the plugin that names the NPC classes. The first candidate that resolves
 * is used and its entry points are captured here, so an unsupported NPC API fails on its own
 * instead of taking the listeners down with it.
 */
public final class TempleNpcs {

    /** The order of discovery; the first class that resolves wins. */
    static final String[] NPC_CLASSES = {
            "com.hypixel.hytale.server.npc.components.NPCComponent",
            "com.hypixel.hytale.server.npc.entities.NPCEntity"
    };

    /**
     * The name of the candidate class that resolved.
     */
    private final String npcClassName;
    private final ComponentType<EntityStore, Component<EntityStore>> componentType;
    /**
     * Typed (Object)Object by handles(), so no caller needs the NPC class at compile time.
     */
    private final MethodHandle getRole;

    private TempleNpcs(String npcClassName, ComponentType<EntityStore, Component<EntityStore>> componentType,
                       MethodHandle getRole) {
        this.npcClassName = npcClassName;
        this.componentType = componentType;
        this.getRole = getRole;
    }

    /**
     * Resolves the NPC API of the running server.
     *
     * @throws IllegalStateException carrying each candidate's failure when none resolves
     */
    @Nonnull
    public static TempleNpcs resolve() {
        // Candidates are loaded through the loader that loaded this class.
        return resolve(TempleNpcs.class.getClassLoader());
    }

    @Nonnull
    static TempleNpcs resolve(ClassLoader loader) {
        // Created before the loop so that each candidate's failure can be attached to it as a
        // suppressed exception.
        IllegalStateException failure = new IllegalStateException("no supported NPC API found");
        for (String name : NPC_CLASSES) {
            try {
                MethodHandle[] handles = handles(name, loader);
                // Called with no arguments, this invokes the static getComponentType.
                Object componentType = handles[0].invoke();
                if (componentType == null) {
                    // Thrown inside the try, so a null result counts as that candidate failing and
                    // the next name is tried.
                    throw new IllegalStateException(name + ".getComponentType() returned null");
                }
                // An unchecked cast; the component type's generic parameters are not verified
                // here.
                return new TempleNpcs(name, (ComponentType<EntityStore, Component<EntityStore>>) componentType, handles[1]);
            } catch (Throwable cause) {
                // Catches Throwable so that ClassNotFoundException, NoSuchMethodException and
                // linkage errors all move on to the next candidate. If the first name is missing,
                // its failure is recorded and the second name is tried.
                failure.addSuppressed(cause);
            }
        }
        // Reached only when every candidate failed; the suppressed list then holds one cause per
        // name, in order.
        throw failure;
    }

    static MethodHandle[] handles(String name, ClassLoader loader) throws ReflectiveOperationException {
        // The public lookup finds only public members of public classes.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Passing false for initialize defers the class's static initialization until a member is
        // first used, such as the getComponentType call.
        Class<?> type = Class.forName(name, false, loader);
        MethodHandle getComponentType = lookup.findStatic(type, "getComponentType",
                MethodType.methodType(ComponentType.class));
        // asType widens the handle to take and return Object, the exact type that role() passes to
        // invokeExact.
        MethodHandle getRole = lookup.findVirtual(type, "getRole", MethodType.methodType(Role.class))
                .asType(MethodType.methodType(Object.class, Object.class));
        return new MethodHandle[] { getComponentType, getRole };
    }

    /** The category of {@code role}: the hand-listed ones first, and otherwise whatever its
     *  NPC groups say about it — see {@link TempleNpcGroup#of(String, boolean, boolean)}. */
    @Nullable
    public TempleNpcGroup group(@Nonnull Role role) {
        String roleName = role.getRoleName();
        TempleNpcGroup listed = TempleNpcGroup.of(roleName);
        // A listed role skips the three NPC group lookups.
        if (listed != null) return listed;
        int roleIndex = role.getRoleIndex();
        // Membership in either Passive or Neutral counts as passive for the fallback.
        return TempleNpcGroup.of(roleName,
                inNpcGroup(PASSIVE_GROUP, roleIndex) || inNpcGroup(NEUTRAL_GROUP, roleIndex),
                inNpcGroup(AGGRESSIVE_GROUP, roleIndex));
    }

    /** Whether the role sits in the NPC group called {@code group}; false when there is no
     *  such group. */
    static boolean inNpcGroup(@Nonnull String group, int roleIndex) {
        int groupIndex = NPCGroup.getAssetMap().getIndex(group);
        // The code treats this value from the index lookup as an unknown group name, so the role
        // counts as outside it.
        if (groupIndex == Integer.MIN_VALUE) return false;
        IntSet members = TagSetPlugin.get(NPCGroup.class).getSet(groupIndex);
        // A group with no member set also counts as not containing the role.
        return members != null && members.contains(roleIndex);
    }

    /**
     * The asset names of the NPC groups that group() checks.
     */
    static final String PASSIVE_GROUP = "Passive";
    static final String NEUTRAL_GROUP = "Neutral";
    static final String AGGRESSIVE_GROUP = "Aggressive";

    public String npcClassName() { return npcClassName; }

    public ComponentType<EntityStore, Component<EntityStore>> componentType() {
        return componentType;
    }

    /**
     * The role of {@code npc}, {@code null} when the entity is not an NPC.
     */
    @Nullable
    public Role role(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npc) {
        Component<EntityStore> component = store.getComponent(npc, componentType);
        // An entity without the NPC component is not an NPC and yields null.
        if (component == null) return null;
        try {
            // The handle is typed (Object)Object, so the call site must return Object.
            return (Role) (Object) getRole.invokeExact((Object) component);
        } catch (RuntimeException | Error failure) {
            // Unchecked exceptions and errors from getRole pass through unchanged; only checked
            // ones are wrapped.
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }
}
