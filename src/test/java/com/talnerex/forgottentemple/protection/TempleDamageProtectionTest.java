/*
 * Tests damage protection through Damage events on entities: falls and PvP cancelled in the temple
 * only, the safe spawn area, god mode and the /ft switches, and player hits on temple NPCs
 * following NPC damage, their group and the spawn area.
 */
package com.talnerex.forgottentemple.protection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempleDamageProtectionTest {

    /**
     * Registering each cause returns the index a Damage carries to identify that cause.
     */
    private static final int FALL = DamageCause.getAssetMap().register("Fall", new DamageCause("Fall"));
    private static final int HIT = DamageCause.getAssetMap().register("Physical", new DamageCause("Physical"));
    private static final Transform IN_SPAWN = new Transform(5000, 170, 5000);
    private static final Transform OUTSIDE = new Transform(4800, 170, 5000);

    @TempDir
    Path root;

    /** Invokes a hit from {@code attacker} (null: none) on the target's world thread; true when cancelled. */
    private static boolean cancelled(Ref<EntityStore> target, PlayerRef attacker, int cause) {
        // A null attacker gives a damage with no source, like a fall; otherwise the source is the
        // attacker's entity.
        Damage damage = new Damage(attacker == null ? null : new Damage.EntitySource(attacker.getReference()), cause);
        // The damage is invoked on the target world's thread, and join waits for the systems
        // before the cancel flag is read.
        CompletableFuture.runAsync(() -> target.getStore().invoke(target, damage),
                target.getStore().getExternalData().getWorld()).join();
        return damage.isCancelled();
    }

    /**
     * Player victims go through the entity-ref overload, so players and NPCs run through the same
     * check.
     */
    private static boolean cancelled(PlayerRef victim, PlayerRef attacker, int cause) {
        return cancelled(victim.getReference(), attacker, cause);
    }

    @Test
    void fallDamageAndPvpAreCancelledInTheTempleButNotInTheDefaultWorld() {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef victim = server.join("Victim", server.temple(), OUTSIDE);
            PlayerRef rival = server.join("Rival", server.temple(), OUTSIDE);
            // In the temple a sourceless fall and a hit from another player are both refused by
            // default.
            assertTrue(cancelled(victim, null, FALL));
            assertTrue(cancelled(victim, rival, HIT));

            // Players joined without a world are in the default world, where neither is refused.
            PlayerRef walker = server.join("Walker");
            PlayerRef brawler = server.join("Brawler");
            assertFalse(cancelled(walker, null, FALL));
            assertFalse(cancelled(walker, brawler, HIT));
        }
    }

    @Test
    void theSpawnAreaGodModeAndTheFtSwitchesDecideWhatGetsThrough() {
        try (TempleServer server = TempleServer.boot(root)) {
            PlayerRef outside = server.join("Outside", server.temple(), OUTSIDE);
            PlayerRef atSpawn = server.join("AtSpawn", server.temple(), IN_SPAWN);
            // A sourceless hit is refused in the safe spawn area but not outside it, so outside
            // the spawn area only falls and PvP are cancelled by default.
            assertTrue(cancelled(atSpawn, null, HIT));
            assertFalse(cancelled(outside, null, HIT));

            server.asAdmin("ft world pvp on");
            server.asAdmin("ft world falldamage on");
            // With the fall switch on, falls outside the spawn area now get through.
            assertFalse(cancelled(outside, null, FALL));
            // Still refused: the attacker stands in the safe area.
            assertTrue(cancelled(outside, atSpawn, HIT));

            server.asAdmin("ft spawn safe off");
            // Turning off the safe spawn area lets hits through at spawn and lets the player
            // standing there hit others.
            assertFalse(cancelled(atSpawn, null, HIT));
            assertFalse(cancelled(outside, atSpawn, HIT));

            server.asAdmin("ft world godmode on");
            // God mode refuses the fall again even though the fall switch is still on.
            assertTrue(cancelled(outside, null, FALL));
        }
    }

    private static Ref<EntityStore> npc(World world, String role, Transform at) {
        // The NPC is built with a role and a position and added on the world's thread; the
        // returned ref is the hit target.
        return CompletableFuture.supplyAsync(() -> {
            Holder<EntityStore> npc = new Holder<>();
            npc.putComponent(NPCEntity.getComponentType(), new NPCEntity(new Role(role, false)));
            npc.putComponent(TransformComponent.getComponentType(), new TransformComponent(at));
            return world.getEntityStore().getStore().addEntity(npc, AddReason.SPAWN);
        }, world).join();
    }

    @Test
    void playerHitsOnTempleNpcsFollowNpcDamageTheirGroupAndTheSpawnArea() {
        try (TempleServer server = TempleServer.boot(root)) {
            World temple = server.temple();
            PlayerRef hunter = server.join("Hunter", temple, OUTSIDE);
            Ref<EntityStore> elder = npc(temple, "Temple_Kweebec_Elder", OUTSIDE);
            Ref<EntityStore> skeleton = npc(temple, "Temple_Skeleton", OUTSIDE);
            Ref<EntityStore> spawnSkeleton = npc(temple, "Temple_Skeleton", IN_SPAWN);
            // With NPC damage off by default, a player's hit on a temple skeleton is refused.
            assertTrue(cancelled(skeleton, hunter, HIT));

            server.asAdmin("ft npcs damage on");
            // With NPC damage on, the elder is still protected while the skeleton can be hit, so
            // the role decides.
            assertTrue(cancelled(elder, hunter, HIT));
            assertFalse(cancelled(skeleton, hunter, HIT));
            // The skeleton in the spawn area stays protected from player hits.
            assertTrue(cancelled(spawnSkeleton, hunter, HIT));
            // A hit with no attacker gets through there, so only player hits are judged against
            // the spawn area.
            assertFalse(cancelled(spawnSkeleton, null, HIT));
        }
    }
}
