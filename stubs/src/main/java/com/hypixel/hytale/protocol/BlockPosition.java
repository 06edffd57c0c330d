// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public class BlockPosition {
    public int x, y, z;

    public BlockPosition(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
