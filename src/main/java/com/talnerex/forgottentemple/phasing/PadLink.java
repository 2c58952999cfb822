/*
 * Defines the two jump pads between the temple maze and the Goblin Lab, each as an axis-aligned
 * trigger box plus an arrival point and heading. `at` finds which pad a player stands on by
 * testing feet, mid-body and head heights against each box in declaration order. `near` tests a
 * larger box around every pad with extra margins, for checks that only need a player close to a
 * pad.
 */
package com.talnerex.forgottentemple.phasing;

import javax.annotation.Nullable;

/**
 * The two jump pads linking the temple maze to the Goblin Lab: each pad has a trigger
 * box (centre and half-extents) and the point it sends a player to, with the heading
 * to hold on arrival.
 */
enum PadLink {

    /** Maze jump pad → Goblin Lab arrival pad. */
    LAB(4986, 162.5, 5041.5, 0.25, 1.0, 0.75,
            5085.668, 169.0, 4992.54, 3.8f, -50.1f),
    /** Goblin Lab jump pad → back into the maze. */
    ENTRANCE(5085.5, 170.5, 4994.85, 0.75, 1.0, 0.25,
            4983.548, 161.0, 5041.572, -0.2f, 88.1f);

    /** Player height used for the trigger-depth check in {@link #containsPlayer}. */
    static final double PLAYER_HEIGHT = 1.8;

    /** Pad centre and half-extents. */
    final double cx;
    final double cy;
    final double cz;
    final double hx;
    final double hy;
    final double hz;

    /** Where this pad sends you. */
    final double toX;
    final double toY;
    final double toZ;

    /** Heading on arrival (degrees). */
    final float pitchDeg;
    final float yawDeg;

    /** Extra horizontal and vertical margin around a pad for {@link #near}. */
    static final double NEAR_XZ = 3.0;
    static final double NEAR_Y = 2.0;

    PadLink(final double cx, final double cy, final double cz, final double hx, final double hy, final double hz,
            final double toX, final double toY, final double toZ, final float pitchDeg, final float yawDeg) {
        this.cx = cx; this.cy = cy; this.cz = cz;
        this.hx = hx; this.hy = hy; this.hz = hz;
        this.toX = toX; this.toY = toY; this.toZ = toZ;
        this.pitchDeg = pitchDeg; this.yawDeg = yawDeg;
    }

    /** Is the point inside this pad's trigger box? */
    boolean containsPoint(final double x, final double y, final double z) {
        // The test is inclusive on every axis, so a point exactly on a face counts as inside; for
        // LAB, x from 4985.75 to 4986.25 passes.
        return Math.abs(x - cx) <= hx && Math.abs(y - cy) <= hy && Math.abs(z - cz) <= hz;
    }

    /** True when a player standing at (x,y,z) has feet, middle or head in this pad's trigger. */
    boolean containsPlayer(final double x, final double y, final double z) {
        // Testing three heights catches a player whose feet are below the box. For example, feet
        // at y=160.8 miss LAB (|160.8-162.5| = 1.7 > 1.0), but mid-body at 161.7 is 0.8 away, so
        // the player counts as on the pad.
        return containsPoint(x, y, z)
                || containsPoint(x, y + PLAYER_HEIGHT * 0.5, z)
                || containsPoint(x, y + PLAYER_HEIGHT, z);
    }

    /** Whether the point is within {@link #NEAR_XZ} horizontally and {@link #NEAR_Y} plus
     *  the player height vertically of any pad's trigger box. */
    static boolean near(final double x, final double y, final double z) {
        for (final PadLink pad : values()) {
            // The widened box for LAB covers x within 0.25+3 = 3.25 of 4986 and y within
            // 1.0+2.0+1.8 = 4.8 of 162.5.
            if (Math.abs(x - pad.cx) <= pad.hx + NEAR_XZ
                    && Math.abs(y - pad.cy) <= pad.hy + NEAR_Y + PLAYER_HEIGHT
                    && Math.abs(z - pad.cz) <= pad.hz + NEAR_XZ) {
                return true;
            }
        }
        return false;
    }

    /** The pad whose trigger the player stands in, or null. */
    @Nullable
    static PadLink at(final double x, final double y, final double z) {
        // Pads are tried in declaration order, so LAB wins if a position were inside both
        // triggers.
        for (final PadLink pad : values()) if (pad.containsPlayer(x, y, z)) return pad;
        return null;
    }
}
