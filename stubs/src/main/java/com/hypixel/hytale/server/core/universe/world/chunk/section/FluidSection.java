// Stand-in for the game server's fluid cells of one 16-high section.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class FluidSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FluidSection> TYPE = new ComponentType<>(FluidSection.class);

    private final Fluid[] fluids = new Fluid[4096];
    private final byte[] levels = new byte[4096];

    public static ComponentType<ChunkStore, FluidSection> getComponentType() { return TYPE; }

    private static int cell(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }

    public Fluid getFluid(int x, int y, int z) { return fluids[cell(x, y, z)]; }

    public boolean setFluid(int x, int y, int z, Fluid fluid, byte level) {
        fluids[cell(x, y, z)] = fluid;
        levels[cell(x, y, z)] = level;
        return true;
    }

    @Override
    public FluidSection clone() { return this; }
}
