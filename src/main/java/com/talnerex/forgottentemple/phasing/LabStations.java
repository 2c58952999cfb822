/*
 * Builds, once at class load, the fixed list of phase cells for the Goblin Laboratory, and
 * registers the runtime pieces that act on the lab. build() fills one list in a set order (power
 * network blocks, generator box, fence face, then both teleporter pads) and freezes it with
 * List.copyOf, and cells() hands out that same list. Every cell uses level 1 as its threshold and
 * is keyed on either POWER or TELEPORTER. register() wires the shared-lab interaction codec, a
 * StationGateSystem and a disconnect listener, and counters() reports two atomic tallies as text.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Goblin Laboratory's stations: the power network, the generator, the
 * fence it clears and the two teleporter pads, each as phase cells keyed on
 * the lab's power or teleporter level.
 */
public final class LabStations {

    /**
     * Level keys for the cells: the power cells, the generator and the fence use POWER, and the
     * two pads use TELEPORTER.
     */
    static final String POWER = "goblin_lab_power";
    static final String TELEPORTER = "goblin_lab_teleporter";
    /**
     * GENERATOR and TELEPORTER_BLOCK are both the below block and the reached block of their
     * footprints, so only the state changes; FENCE is the block that is replaced by an empty look.
     */
    static final String GENERATOR = "GoblinLab_Generator";
    static final String FENCE = "Spawn_Temple_Goblin_Fence";
    static final String TELEPORTER_BLOCK = "GoblinLab_Teleporter";

    /** Base of the generator footprint. */
    static final int[] GENERATOR_POS = {4971, 163, 5033};
    /** Centre of the bottom row of the fence. */
    static final int[] FENCE_POS = {4975, 163, 5036};
    /** Base of the teleporter pad inside the lab. */
    static final int[] TELEPORTER_LAB_POS = {4985, 161, 5041};
    /** Base of the teleporter pad at the entrance. */
    static final int[] TELEPORTER_ENTRANCE_POS = {5085, 169, 4994};

    /** Fence pushes, reported by {@link #counters()}. */
    static final AtomicInteger FENCE_PUSHES = new AtomicInteger();
    /** Pad teleports, reported by {@link #counters()}. */
    static final AtomicInteger PAD_TELEPORTS = new AtomicInteger();
    /**
     * Set during static initialisation, which runs in textual order, so the *_POS arrays above are
     * already assigned when build() reads them; declared above them, footprint would dereference a
     * null array. It holds 147 cells: 93 power, 27 generator, 9 fence and 9 for each pad.
     */
    private static final List<PhaseCell> CELLS = build();

    private LabStations() {}

    /**
     * The codec registration makes SharedLabCondition available under the id
     * "ForgottenTemple_SharedLab". The gate is kept in a local variable so that the disconnect
     * listener calls forget on the same instance that was registered as a system.
     */
    static void register(@Nonnull JavaPlugin plugin) {
        plugin.getCodecRegistry(Interaction.CODEC).register(
                "ForgottenTemple_SharedLab",
                SharedLabCondition.class,
                SharedLabCondition.CODEC);
        StationGateSystem gate = new StationGateSystem();
        plugin.getEntityStoreRegistry().registerSystem(gate);
        plugin.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, e -> {
            // On disconnect, the player's UUID is passed to both forget methods, the gate's and
            // PhasedUpgradeInteraction's.
            UUID id = e.getPlayerRef().getUuid();
            gate.forget(id);
            PhasedUpgradeInteraction.forget(id);
        });
    }

    /** Every lab station cell. */
    static @Nonnull List<PhaseCell> cells() {
        // Returns the same unmodifiable list on every call, so callers cannot add or remove cells.
        return CELLS;
    }

    static @Nonnull String counters() {
        // The two counters are read one after the other, not as one snapshot, so either may move
        // in between; the output looks like "fencePushes=3 padTeleports=1".
        return "fencePushes=" + FENCE_PUSHES.get() + " padTeleports=" + PAD_TELEPORTS.get();
    }

    private static List<PhaseCell> build() {
        List<PhaseCell> out = new ArrayList<>();
        // Power cells come first, then the generator, fence and pads, and the result keeps this
        // append order. The generator box spans x -1..1, y 0..2 and z -1..1 around GENERATOR_POS,
        // giving 27 cells that keep GENERATOR and only gain state "On" when POWER reaches 1.
        powerCells(out);

        // --- the generator: switches on with power ---
        footprint(out, GENERATOR_POS, -1, 1, 0, 2, -1, 1,
                POWER, GENERATOR, null, GENERATOR, "On");
        // A 3x3 fence face, each cell a filler of the fence block; it is removed once powered.
        for (int dx = -1; dx <= 1; dx++) {
            // x is the outer loop, so the 9 cells run column by column across a 3-wide, 3-tall
            // face at the single z of FENCE_POS.
            for (int dy = 0; dy <= 2; dy++) {
                // Below level 1, each cell shows FENCE with its own packed filler offset; once
                // POWER reaches 1, it shows Look.empty(). For example, the top-left cell dx=-1,
                // dy=2 gets fillerOffset(-1, 2, 0) = 31 | 2048 = 2079, and the centre-bottom cell
                // dx=0, dy=0 gets 0.
                out.add(new PhaseCell(
                        FENCE_POS[0] + dx, FENCE_POS[1] + dy, FENCE_POS[2],
                        POWER, 1,
                        new PhaseCell.Look(FENCE, null, fillerOffset(dx, dy, 0), 0),
                        PhaseCell.Look.empty()));
            }
        }

        // --- the teleporter pads: active once the teleporter level is reached ---
        footprint(out, TELEPORTER_LAB_POS, 0, 0, 0, 2, -1, 1,
                TELEPORTER, TELEPORTER_BLOCK, null, TELEPORTER_BLOCK, "Active");
        // The entrance pad's box runs across x (-1..1) at one z, while the lab pad above runs
        // across z (-1..1) at one x. Both are 3 tall with 9 cells, and both switch
        // TELEPORTER_BLOCK to state "Active" once TELEPORTER reaches 1.
        footprint(out, TELEPORTER_ENTRANCE_POS, -1, 1, 0, 2, 0, 0,
                TELEPORTER, TELEPORTER_BLOCK, null, TELEPORTER_BLOCK, "Active");
        // List.copyOf returns an unmodifiable copy, which is what cells() exposes; it also rejects
        // null elements, though none are added here.
        return List.copyOf(out);
    }

    /**
     * Packs a filler offset from its origin block: five bits each, with x in
     * the lowest bits, z above it and y above that.
     */
    static int fillerOffset(int dx, int dy, int dz) {
        // Masking with 31 keeps the low five bits of each offset, so negative offsets wrap: -1
        // packs as 31, the same as an offset of 31. Shift binds tighter than |, so the groups land
        // in bits 0-4 (x), 5-9 (z) and 10-14 (y). For example, (1, 2, 0) gives 1 | 0 | 2048 =
        // 2049.
        return (dx & 31) | (dz & 31) << 5 | (dy & 31) << 10;
    }

    /** Adds one cell per block of the box {@code base + [x0..x1] x [y0..y1] x [z0..z1]}. */
    private static void footprint(List<PhaseCell> out, int[] base, int x0, int x1, int y0, int y1, int z0, int z1,
            String key, String belowBlock, @Nullable String belowState, String reachedBlock,
            @Nullable String reachedState) {
        // Bounds are inclusive and relative to base, and a range with x0 > x1 adds nothing. The
        // loop order is x outer, then y, then z inner. Unlike the fence cells, these carry no
        // filler offset, so every block in the box gets the same below and reached looks; the
        // generator call adds 3*3*3 = 27 cells.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    out.add(new PhaseCell(base[0] + x, base[1] + y, base[2] + z, key, 1,
                            PhaseCell.Look.of(belowBlock, belowState), PhaseCell.Look.of(reachedBlock, reachedState)));
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Power: unpowered and powered look of each block
    // ----------------------------------------------------------------------

    private record Table(List<PhaseCell> out) {

        /**
         * Table holds only the target list, and power() appends one POWER cell at threshold 1 with
         * an unpowered look and a powered look, which lets powerCells list one block per line.
         */
        void power(int x, int y, int z, String offBase, @Nullable String offState,
                String onBase, @Nullable String onState) {
            out.add(new PhaseCell(x, y, z, POWER, 1, look(offBase, offState), look(onBase, onState)));
        }

        private static PhaseCell.Look look(String base, @Nullable String state) {
            // A null state is allowed and is what the powered looks below pass, giving the bare
            // block with no state.
            return PhaseCell.Look.of(base, state);
        }
    }

    /**
     * The lamps, pipes and braziers that carry the lab's power, at absolute
     * world coordinates.
     */
    private static void powerCells(List<PhaseCell> out) {
        // 93 entries in ascending z, then x, then y. Three patterns recur: a pipe or brazier keeps
        // its block and goes from state "Off" to no state; plain Metal_Goblin_Iron is swapped for
        // a coloured Build_Lightsource block; and cells whose unpowered block is "Empty" gain a
        // green light source or Rock_Crystal_Green_Large when powered.
        Table t = new Table(out);
        t.power(4971, 166, 5033, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4971, 166, 5034, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4971, 166, 5035, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4971, 166, 5036, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4971, 166, 5037, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        // Yellow light sources stand at x 4964, y 163, every other z from 5038 to 5042.
        t.power(4964, 163, 5038, "Metal_Goblin_Iron", null, "Build_Lightsource_Yellow", null);
        t.power(4966, 166, 5038, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4967, 166, 5038, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4968, 166, 5038, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4969, 166, 5038, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4970, 166, 5038, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4971, 166, 5038, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4966, 166, 5039, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4964, 163, 5040, "Metal_Goblin_Iron", null, "Build_Lightsource_Yellow", null);
        t.power(4966, 166, 5040, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 166, 5041, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4964, 163, 5042, "Metal_Goblin_Iron", null, "Build_Lightsource_Yellow", null);
        t.power(4966, 166, 5042, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4966, 167, 5042, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4966, 167, 5043, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4966, 164, 5044, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4966, 165, 5044, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 166, 5044, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4967, 162, 5044, "Furniture_Goblin_Brazier", "Off", "Furniture_Goblin_Brazier", null);
        // White light sources come in pairs at y 162 and y 168 in column x 4965, for z 5045
        // through 5048.
        t.power(4965, 162, 5045, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4965, 168, 5045, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4966, 167, 5045, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4982, 162, 5045, "Furniture_Goblin_Brazier", "Off", "Furniture_Goblin_Brazier", null);
        t.power(4984, 163, 5045, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4984, 164, 5045, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4984, 165, 5045, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4965, 162, 5046, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4965, 168, 5046, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4966, 167, 5046, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4965, 162, 5047, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4965, 168, 5047, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4966, 167, 5047, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4965, 162, 5048, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4965, 168, 5048, "Metal_Goblin_Iron", null, "Build_Lightsource_White", null);
        t.power(4966, 167, 5048, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4983, 162, 5048, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4983, 163, 5048, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4983, 164, 5048, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4983, 165, 5048, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4966, 164, 5049, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4966, 165, 5049, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 166, 5049, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4968, 162, 5049, "Furniture_Goblin_Brazier", "Off", "Furniture_Goblin_Brazier", null);
        t.power(4983, 166, 5049, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 167, 5050, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4983, 166, 5050, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 166, 5051, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4966, 167, 5051, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4971, 161, 5051, "Furniture_Goblin_Brazier", "Off", "Furniture_Goblin_Brazier", null);
        t.power(4978, 161, 5051, "Furniture_Goblin_Brazier", "Off", "Furniture_Goblin_Brazier", null);
        t.power(4983, 166, 5051, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 166, 5052, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4983, 166, 5052, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4966, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4967, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4968, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4969, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4970, 162, 5053, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4970, 163, 5053, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4970, 164, 5053, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4970, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4971, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        // These green light sources, and the crystal at 4975,166, have "Empty" as their unpowered
        // block, so they appear only once POWER reaches 1.
        t.power(4972, 163, 5053, "Empty", null, "Build_Lightsource_Green", null);
        t.power(4972, 164, 5053, "Empty", null, "Build_Lightsource_Green", null);
        t.power(4972, 165, 5053, "Empty", null, "Build_Lightsource_Green", null);
        t.power(4972, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4973, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4974, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4975, 166, 5053, "Empty", null, "Rock_Crystal_Green_Large", null);
        t.power(4975, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4976, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4977, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4978, 163, 5053, "Empty", null, "Build_Lightsource_Green", null);
        t.power(4978, 164, 5053, "Empty", null, "Build_Lightsource_Green", null);
        t.power(4978, 165, 5053, "Empty", null, "Build_Lightsource_Green", null);
        t.power(4978, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4979, 167, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        t.power(4980, 162, 5053, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4980, 163, 5053, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4980, 164, 5053, "Metal_Goblin_Iron_Pipe_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Glowy", null);
        t.power(4980, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Mouthpiece", null);
        t.power(4981, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4982, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy", null);
        t.power(4983, 166, 5053, "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", "Off", "Metal_Goblin_Iron_Pipe_Large_Glowy_Corner", null);
        // Four orange light sources at z 5055, two in each of columns x 4972 and 4978, at y 166
        // and 167.
        t.power(4972, 166, 5055, "Metal_Goblin_Iron", null, "Build_Lightsource_Orange", null);
        t.power(4972, 167, 5055, "Metal_Goblin_Iron", null, "Build_Lightsource_Orange", null);
        t.power(4978, 166, 5055, "Metal_Goblin_Iron", null, "Build_Lightsource_Orange", null);
        t.power(4978, 167, 5055, "Metal_Goblin_Iron", null, "Build_Lightsource_Orange", null);
    }
}
