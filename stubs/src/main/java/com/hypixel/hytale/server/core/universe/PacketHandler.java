// Stand-in for the game server's connection to a player's client: the stand-in counts what is written to it.
package com.hypixel.hytale.server.core.universe;

public class PacketHandler {
    private int written;

    public void writeNoCache(Object packet) { written++; }

    public int getWrittenCount() { return written; }
}
