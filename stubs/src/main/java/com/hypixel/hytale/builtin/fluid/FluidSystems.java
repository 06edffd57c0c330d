// Stand-in for the game server's fluid systems (ordering reference only).
package com.hypixel.hytale.builtin.fluid;

public class FluidSystems {
    public static class Ticking {}
}
