// Stand-in for the game server's universe: the worlds of the server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

public class Universe {
    private static final Universe INSTANCE = new Universe();

    private volatile World defaultWorld;

    public static Universe get() { return INSTANCE; }

    public World getDefaultWorld() { return defaultWorld; }

    public void setDefaultWorld(World world) { this.defaultWorld = world; }
}
