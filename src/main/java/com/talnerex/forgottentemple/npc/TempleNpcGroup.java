/*
 * Sorts temple NPC roles into four protection categories. Each constant carries a fixed set of
 * role names, and the static block folds them into one role-to-category map that the one-argument
 * lookup reads. The three-argument lookup handles unlisted roles: it uses flags the caller takes
 * from the NPC's asset groups, plus a short deny list, to file each one as wildlife or hostile.
 */
package com.talnerex.forgottentemple.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** The protection category a temple NPC falls into, looked up by role name. Roles that are not
 *  listed are filed by {@link #of(String, boolean, boolean)}. */
public enum TempleNpcGroup {
    /** Shopkeepers. */
    MERCHANTS(Set.of(
            "Klops_Merchant", "Klops_Merchant_Patrol", "Klops_Merchant_Wandering",
            "Temple_Klops", "Temple_Klops_Merchant", "Temple_Kweebec_Merchant")),
    /** The temple's inhabitants and guards. */
    RESIDENTS(Set.of(
            "Goblin_Lab_Scrapper", "Goblin_Scientist", "Temple_Feran", "Temple_Feran_Longtooth",
            "Temple_Goblin_Lab_Repair_Static", "Temple_Goblin_Scrapper",
            "Temple_Goblin_Scrapper_Sleep_Static", "Temple_Kweebec",
            "Temple_Kweebec_Elder", "Temple_Kweebec_Razorleaf", "Temple_Kweebec_Razorleaf_Guard",
            "Temple_Kweebec_Razorleaf_Patrol", "Temple_Kweebec_Razorleaf_Patrol1",
            "Temple_Kweebec_Razorleaf_Patrol2", "Temple_Kweebec_Razorleaf_Patrol3",
            "Temple_Kweebec_Razorleaf_Patrol4", "Temple_Kweebec_Razorleaf_Patrol5",
            "Temple_Kweebec_Rootling_Static", "Temple_Kweebec_Scared",
            "Temple_Kweebec_Seedling", "Temple_Kweebec_Seedling_Static",
            "Temple_Kweebec_Static", "Temple_Mithril_Guard")),
    /** Harmless animals. Besides the listed roles, {@link TempleNpcGroup#of(String, boolean, boolean)}
     *  files unlisted passive or neutral animals here too. */
    WILDLIFE(Set.of(
            "Minnow", "Temple_Bluebird", "Temple_Bunny",
            "Temple_Deer_Doe", "Temple_Deer_Stag", "Temple_Duck",
            "Temple_Finch_Green", "Temple_Frog_Blue", "Temple_Frog_Green",
            "Temple_Frog_Orange", "Temple_Owl_Brown", "Temple_Squirrel")),
    /** Every other named role. A hostile role keeps whatever invulnerability its role asks for. */
    HOSTILES(Set.of());

    /**
     * Filled by the static block rather than the constructor, because an enum constructor may not
     * read a non-constant static field. It is declared above that block because static
     * initializers run in textual order.
     */
    private static final Map<String, TempleNpcGroup> BY_ROLE = new HashMap<>();

    private final Set<String> roles;

    /**
     * The sets come from Set.of, so they are unmodifiable and roles() can hand them out directly.
     */
    TempleNpcGroup(Set<String> roles) {
        this.roles = roles;
    }

    /** The hand-listed category for {@code roleName}, or {@code null} when it isn't listed. */
    @Nullable
    public static TempleNpcGroup of(@Nullable String roleName) {
        // An exact, case-sensitive match: "Temple_Bunny" gives WILDLIFE, "temple_bunny" gives
        // null.
        return roleName == null ? null : BY_ROLE.get(roleName);
    }

    /** The hand-listed category for {@code roleName}, or one decided from how the asset declares
     *  the NPC: a passive or neutral animal that is neither flagged aggressive nor one of
     *  {@link #AGGRESSIVE_ROLES} is {@link #WILDLIFE}, any other named role is {@link #HOSTILES}.
     *
     * @param passiveOrNeutralAnimal whether the NPC's role is in a passive or neutral NPC group
     * @param aggressiveAnimal whether its role is in the aggressive NPC group */
    @Nullable
    public static TempleNpcGroup of(@Nullable String roleName, boolean passiveOrNeutralAnimal,
                                    boolean aggressiveAnimal) {
        TempleNpcGroup listed = of(roleName);
        // A listed role always wins over the flags, so a listed resident stays RESIDENTS even if
        // its asset puts it in the aggressive group.
        if (listed != null) return listed;
        // All three conditions must hold: an unlisted "Piranha" in the passive group fails the
        // deny-list check and drops through to HOSTILES.
        if (passiveOrNeutralAnimal && !aggressiveAnimal
                && !AGGRESSIVE_ROLES.contains(roleName)) {
            return WILDLIFE;
        }
        // A named, unlisted role that did not qualify as wildlife is filed as hostile.
        return roleName == null ? null : HOSTILES;
    }

    static {
        for (TempleNpcGroup group : values()) {
            // Constants are visited in declaration order, so a name listed under two categories
            // ends up with the later one.
            for (String role : group.roles) BY_ROLE.put(role, group);
        }
    }

    /** Roles that are never filed as wildlife, whatever NPC groups they sit in. */
    private static final Set<String> AGGRESSIVE_ROLES = Set.of(
            "Chicken_Undead", "Piranha", "Piranha_Black");

    /** The role names listed for this category. */
    public Set<String> roles() { return roles; }
}
