// Stand-in for the game server's float vector (as a rotation: x yaw, y pitch, z roll).
package com.hypixel.hytale.math.vector;

public class Vector3f {
    public float x, y, z;

    public Vector3f() {}
    public Vector3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    @Override public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
