// Stand-in for the game server's position + rotation pair.
package com.hypixel.hytale.math.vector;

public class Transform {
    private final Vector3d position;
    private final Vector3f rotation;

    public Transform(double x, double y, double z) { this(x, y, z, Float.NaN, Float.NaN, Float.NaN); }

    public Transform(double x, double y, double z, float yaw, float pitch, float roll) {
        this.position = new Vector3d(x, y, z);
        this.rotation = new Vector3f(yaw, pitch, roll);
    }

    public Vector3d getPosition() { return position; }
    public Vector3f getRotation() { return rotation; }
}
