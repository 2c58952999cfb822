/*
 * Pure geometry for the fence gate room: fixed inclusive bounds, a point just outside the near
 * face, and the gate's sound position. Callers combine the predicates with the phasing state and
 * the player's power level.
 */
package com.talnerex.forgottentemple.phasing;

/**
 * Bounds of the fence gate room, the gate's sound position and the checks for pushing players out
 * of the room.
 */
final class FenceGate {
    /** Bounds of the room. */
    static final double MIN_X = 4963;
    static final double MAX_X = 4989;
    static final double MIN_Y = 158;
    static final double MAX_Y = 175;
    static final double MIN_Z = 5036.75;
    static final double MAX_Z = 5058;

    /** A point just outside the room's near face. */
    static final double BACK_X = 4975.5;
    static final double BACK_Y = 163;
    static final double BACK_Z = 5035.2;

    /** The gate's sound and where it plays. */
    static final String SPARKS_SOUND = "SFX_Emit_Goblin_Electric_Sparks";
    static final double SOUND_X = 4975.5;
    static final double SOUND_Y = 164.5;
    static final double SOUND_Z = 5036.5;

    /** Whether a sound at {@code x/y/z} plays at the gate's position. */
    static boolean isFenceSound(double x, double y, double z) {
        // Matches within 0.01 on each axis. For example, x 4975.505 matches but 4975.52 does not.
        return Math.abs(x - SOUND_X) < 0.01 && Math.abs(y - SOUND_Y) < 0.01 && Math.abs(z - SOUND_Z) < 0.01;
    }

    private FenceGate() {
    }

    static boolean inRoom(double x, double y, double z) {
        // All bounds are inclusive, so a player exactly on a face counts as inside.
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= MIN_Z && z <= MAX_Z;
    }

    /** Whether a player at {@code x/y/z} with the given power level is pushed out of the room. */
    static boolean shouldPush(double x, double y, double z, int powerLevel) {
        // Only power levels of 0 or below are pushed; any positive level lets the player stay.
        return powerLevel < 1 && inRoom(x, y, z);
    }

    /** Like {@link #shouldPush}, but only while phasing is active. */
    static boolean landInFront(boolean phasingActive, double x, double y, double z, int powerLevel) {
        return phasingActive && shouldPush(x, y, z, powerLevel);
    }
}
