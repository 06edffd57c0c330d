// Stand-in for the game server's double vector.
package com.hypixel.hytale.math.vector;

public class Vector3d {
    public double x, y, z;

    public Vector3d() {}
    public Vector3d(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    @Override public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
