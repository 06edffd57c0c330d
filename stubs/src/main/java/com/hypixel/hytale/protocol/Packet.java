// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

import java.lang.foreign.MemorySegment;

public interface Packet {
    int getId();
    NetworkChannel getChannel();
    int serialize(MemorySegment seg, int offset);
    int computeSize();
}
