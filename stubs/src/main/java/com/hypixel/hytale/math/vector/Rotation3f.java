// Stand-in for the game server's rotation (pitch, yaw, roll); NaN keeps the current value.
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    public float x, y, z;

    public Rotation3f(float pitch, float yaw, float roll) { this.x = pitch; this.y = yaw; this.z = roll; }

    public float yaw() { return y; }
}
