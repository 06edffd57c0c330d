// Stand-in for the game server's chunk block ticking (ordering reference only).
package com.hypixel.hytale.builtin.blocktick.system;

public class ChunkBlockTickSystem {
    public static class Ticking {}
}
