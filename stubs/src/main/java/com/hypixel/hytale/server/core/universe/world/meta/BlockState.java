// Stand-in for the game server's base of block states that know their chunk and position.
package com.hypixel.hytale.server.core.universe.world.meta;

import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

public abstract class BlockState {
    protected WorldChunk chunk;
    protected Vector3i position;

    public void setPosition(WorldChunk chunk, Vector3i position) { this.chunk = chunk; this.position = position; }
}
