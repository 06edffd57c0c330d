// Stand-in for the game server's position helpers.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.Position;

import org.joml.Vector3d;

public final class PositionUtil {
    private PositionUtil() {}

    public static Position toPositionPacket(Vector3d v) { return new Position(v.x, v.y, v.z); }
}
