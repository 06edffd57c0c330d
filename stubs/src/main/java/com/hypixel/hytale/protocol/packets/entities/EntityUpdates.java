// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol.packets.entities;

import com.hypixel.hytale.protocol.EntityUpdate;

public class EntityUpdates {
    public int[] removed;
    public EntityUpdate[] updates;

    public EntityUpdates(int[] removed, EntityUpdate[] updates) { this.removed = removed; this.updates = updates; }
}
