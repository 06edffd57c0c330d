// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public class EntityUpdate {
    public int networkId;
    public ComponentUpdate[] updates;
}
