/*
 * Tests PhasingView: a lab section sent to each player in the look of that player's power level
 * (the generator off and the fence back for a player without power, the shared powered lab for a
 * player with it), the section sent again once a level is raised, and single block updates
 * rewritten the same way.
 */
package com.talnerex.forgottentemple.phasing;

import static com.talnerex.forgottentemple.phasing.LabFixture.block;
import static com.talnerex.forgottentemple.phasing.LabFixture.enter;
import static com.talnerex.forgottentemple.phasing.LabFixture.onTemple;
import static com.talnerex.forgottentemple.phasing.LabFixture.state;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.protocol.CachedPacket;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.world.ServerSetBlock;
import com.hypixel.hytale.protocol.packets.world.SetChunk;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.talnerex.forgottentemple.TempleServer;

import java.lang.foreign.MemorySegment;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhasingViewTest {

    private static final int[] GEN = LabStations.GENERATOR_POS;
    private static final int[] FENCE = LabStations.FENCE_POS;

    @TempDir
    Path root;

    /** Sets the generator and fence cells of the shared lab, then sends their section to the players. */
    private static void lab(TempleServer server, int generator, int fence, PlayerRef... players) {
        onTemple(server, () -> {
            WorldChunk chunk = WorldChunk.load(server.temple().getChunkStore(), GEN[0] >> 5, GEN[2] >> 5);
            chunk.setBlock(GEN[0], GEN[1], GEN[2], generator, 0, 0);
            chunk.setBlock(FENCE[0], FENCE[1], FENCE[2], fence, 0, 0);
            for (PlayerRef player : players) {
                player.getChunkTracker().send(GEN[0] >> 5, GEN[1] >> 5, GEN[2] >> 5);
            }
            return null;
        });
    }

    /** The last section the player was sent. */
    private static ChunkSection seen(PlayerRef player) {
        List<Packet> sent = player.getPacketHandler().getSentPackets();
        for (int i = sent.size() - 1; i >= 0; i--) {
            SetChunk chunk = sent.get(i) instanceof CachedPacket<?> cached ? read(cached)
                    : sent.get(i) instanceof SetChunk plain ? plain : null;
            if (chunk != null) {
                return ChunkSection.deserialize(chunk.x, chunk.y, chunk.z, chunk.data);
            }
        }
        throw new AssertionError("no section sent to " + player);
    }

    private static SetChunk read(CachedPacket<?> cached) {
        MemorySegment bytes = MemorySegment.ofArray(new byte[cached.computeSize()]);
        cached.serialize(bytes, 0);
        return SetChunk.toObject(bytes, 0);
    }

    private static int at(ChunkSection section, int[] pos) {
        return section.getBlock(ChunkSection.index(pos[0], pos[1], pos[2]));
    }

    private static ServerSetBlock lastUpdate(PlayerRef player) {
        List<Packet> sent = player.getPacketHandler().getSentPackets();
        return (ServerSetBlock) sent.get(sent.size() - 1);
    }

    @Test
    void aLabSectionAndBlockUpdatesAreRewrittenToEachPlayersLevelAndResentWhenOneIsRaised() {
        int generator = block(LabStations.GENERATOR);
        int generatorOn = state(LabStations.GENERATOR, "On");
        int fence = block(LabStations.FENCE);
        try (TempleServer server = LabFixture.bootPhased(root)) {
            PlayerRef ann = enter(server, "Ann", 4975.5, 163, 5030);
            PlayerRef bob = enter(server, "Bob", 4975.5, 163, 5030);
            Phasing.store().raise(bob.getUuid(), LabStations.POWER, 1);

            // The shared lab is powered: generator on, fence gone.
            lab(server, generatorOn, 0, ann, bob);

            assertEquals(generator, at(seen(ann), GEN));
            assertEquals(fence, at(seen(ann), FENCE));
            assertEquals(generatorOn, at(seen(bob), GEN));
            assertEquals(0, at(seen(bob), FENCE));

            // The shared generator is switched off: Bob keeps his on, Ann gets the update as it is.
            onTemple(server, () -> WorldChunk.load(server.temple().getChunkStore(), GEN[0] >> 5, GEN[2] >> 5)
                    .setBlock(GEN[0], GEN[1], GEN[2], generator, 0, 0));
            assertEquals(generatorOn, lastUpdate(bob).blockId);
            assertEquals(generator, lastUpdate(ann).blockId);

            Phasing.store().raise(ann.getUuid(), LabStations.POWER, 1);
            server.settle(server.temple());
            assertEquals(generatorOn, at(seen(ann), GEN));
        }
    }
}
