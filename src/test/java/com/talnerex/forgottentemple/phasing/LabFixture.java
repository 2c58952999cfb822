/*
 * Shared setup for the lab tests of this package: a server booted with phasing switched on through
 * "/ft phasing lab on", the block types the lab's phase cells name, a player put straight into the
 * temple at a spot, and work run on the temple's world thread.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talnerex.forgottentemple.TempleServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

final class LabFixture {

    private LabFixture() {
    }

    /** Boots over {@code root} and turns phasing on the way an operator does. */
    static TempleServer bootPhased(Path root) {
        TempleServer server = TempleServer.boot(root);
        try {
            server.asAdmin("/ft phasing lab on");
            return server;
        } catch (RuntimeException | Error failure) {
            server.close();
            throw failure;
        }
    }

    /** The id of block type {@code key}, registering it when unknown. */
    static int block(String key) {
        int id = BlockType.getAssetMap().getIndex(key);
        return id >= 0 ? id : BlockType.register(new BlockType(key, null));
    }

    /** The id of the block showing {@code state} of {@code base}, registering what is unknown. */
    static int state(String base, String state) {
        block(base);
        BlockType type = BlockType.getAssetMap().getAsset(base);
        String key = type.getBlockKeyForState(state);
        return BlockType.getAssetMap().getIndex(key != null ? key : type.addState(state, base + "_" + state).getId());
    }

    /** Connects {@code name} straight into the temple at x, y, z. */
    static PlayerRef enter(TempleServer server, String name, double x, double y, double z) {
        return server.join(name, server.temple(), new Transform(x, y, z));
    }

    /** Runs {@code work} on the temple's world thread and returns what it gives. */
    static <T> T onTemple(TempleServer server, Supplier<T> work) {
        return CompletableFuture.supplyAsync(work, server.temple()).join();
    }
}
