/*
 * Tests SectionCodec on sections as the server sends them in SetChunk: each palette width decodes
 * to the cells and encodes back to the same bytes, buffers reused for the next section are cleared
 * where its palettes are empty, and data with bytes past the three palettes is refused.
 */
package com.talnerex.forgottentemple.phasing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.CachedPacket;
import com.hypixel.hytale.protocol.packets.world.SetChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SectionCodecTest {

    private final int[] blocks = new int[SectionCodec.SIZE];
    private final int[] fillers = new int[SectionCodec.SIZE];
    private final int[] rotations = new int[SectionCodec.SIZE];

    /** The section data a client receives in the section's SetChunk. */
    private static byte[] sent(ChunkSection section) {
        CachedPacket<SetChunk> packet = section.getCachedPacket();
        byte[] bytes = new byte[packet.computeSize()];
        packet.serialize(MemorySegment.ofArray(bytes), 0);
        return SetChunk.toObject(MemorySegment.ofArray(bytes), 0).data;
    }

    /** Decodes the section's sent data into the shared buffers, checks them and encodes them back. */
    private void roundTrip(ChunkSection section) {
        byte[] data = sent(section);
        SectionCodec.decode(data, blocks, fillers, rotations);
        for (int i = 0; i < SectionCodec.SIZE; i++) {
            assertEquals(section.getBlock(i), blocks[i]);
            assertEquals(section.getFiller(i), fillers[i]);
            assertEquals(section.getRotation(i), rotations[i]);
        }
        assertArrayEquals(data, SectionCodec.encode(blocks, fillers, rotations));
    }

    @Test
    void sentSectionsDecodeToTheirCellsAndEncodeBackUnchanged() {
        ChunkSection mixed = new ChunkSection(1, 5, 2);
        for (int i = 0; i < SectionCodec.SIZE; i++) {
            mixed.set(i, i % 300, i % 200, i % 4); // 2-byte, 1-byte and 4-bit palettes
        }
        roundTrip(mixed);

        ChunkSection sparse = new ChunkSection(1, 6, 2);
        sparse.set(SectionCodec.index(3, 4, 5), 7, 0, 0); // empty filler and rotation palettes
        roundTrip(sparse);

        byte[] trailing = Arrays.copyOf(sent(sparse), sent(sparse).length + 1);
        assertThrows(IllegalArgumentException.class, () -> SectionCodec.decode(trailing, blocks, fillers, rotations));
    }
}
