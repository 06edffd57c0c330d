// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

/** What the client reported for an interaction: the block it targets. */
public class InteractionSyncData {
    public BlockPosition blockPosition;
}
