/*
 * Builds the full list of phased cells by joining each gate's declared cells in a fixed order.
 */
package com.talnerex.forgottentemple.phasing;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Gathers the {@link PhaseCell}s every gate declares.
 */
public final class PhaseRules {

    private PhaseRules() {}

    /** Every {@link PhaseCell} the gates declare, in a fixed gate order, then each gate's
     *  own cell order. */
    @Nonnull
    public static List<PhaseCell> all() {
        // A new list is built on every call, so callers may change it without affecting the gates;
        // the order is always LabStations, CraftGate, ConsoleBreach, MemoryStatue.
        final List<PhaseCell> out = new ArrayList<>(LabStations.cells());
        out.addAll(CraftGate.cells());
        out.addAll(ConsoleBreach.cells());
        out.addAll(MemoryStatue.cells());
        return out;
    }
}
