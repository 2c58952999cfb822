/* Stand-in for the game server's API, not the server itself: the packet playing a sound event at a world position. */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.ToClientPacket;

/** A sound event, by its asset index, played at {@code position}. */
public class PlaySoundEvent3D implements ToClientPacket {
    public int soundEventIndex;
    public Position position;

    public PlaySoundEvent3D(int soundEventIndex, Position position) {
        this.soundEventIndex = soundEventIndex;
        this.position = position;
    }
}
