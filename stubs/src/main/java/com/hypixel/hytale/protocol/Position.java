// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public class Position {
    public double x, y, z;

    public Position(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
