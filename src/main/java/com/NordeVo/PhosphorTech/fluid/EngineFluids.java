package com.NordeVo.PhosphorTech.fluid;

import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * Reads and writes Hytale's own fluid cell data through the per-section
 * {@link FluidSection} component of the given world's chunks.
 */
public final class EngineFluids {

    /** Fluid key meaning no fluid is present. */
    public static final String EMPTY_KEY = "Empty";

    private EngineFluids() {}

    /** The fluid key at {@code (x,y,z)} per Hytale's own cell data, or {@code null} when
     *  the chunk/section isn't reachable, the cell has no fluid, or the lookup fails. */
    public static String fluidKeyAt(World world, int x, int y, int z) {
        // Catching Throwable turns any engine failure, errors included, into a plain "no fluid"
        // null.
        try {
            FluidSection section = sectionAt(world, x, y, z);
            if (section == null) return null;
            Fluid fluid = section.getFluid(x, y, z);
            // The asset id may carry an underscore suffix, which toFluidType strips.
            return fluid == null ? null : fluid.getId();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The {@link FluidSection} holding world-space {@code (x, y, z)}, or
     *  {@code null} when the chunk/column/section isn't loaded/reachable. Read-only. */
    private static FluidSection sectionAt(World world, int x, int y, int z) {
        // The chunk is found from x and z alone; y later picks the section inside the column.
        WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk == null) return null;
        Store<ChunkStore> store = world.getChunkStore().getStore();
        ChunkColumn column = store.getComponent(
            chunk.getReference(), ChunkColumn.getComponentType());
        if (column == null) return null;
        Ref<ChunkStore> sectionRef = column.getSection(ChunkUtil.chunkCoordinate(y));
        if (sectionRef == null) return null;
        return store.getComponent(sectionRef, FluidSection.getComponentType());
    }

    /**
     * Sets the fluid cell at world-space {@code (x, y, z)} to {@code fluidKey} at its max
     * level. A key that is absent/{@link #EMPTY_KEY} clears the cell instead.
     * Returns {@code true} when the section accepted the write; {@code false} when the
     * chunk/section isn't loaded/reachable or the key doesn't resolve to an asset.
     * Never throws.
     */
    public static boolean setFluidAt(World world, int x, int y, int z, String fluidKey) {
        // Null, empty and "Empty" keys go to the clear path, so they never reach the asset lookup.
        if (!isPresent(fluidKey)) return clearFluidAt(world, x, y, z);
        try {
            FluidSection section = sectionAt(world, x, y, z);
            if (section == null) return false;
            int idx = Fluid.getAssetMap().getIndex(fluidKey);
            // Integer.MIN_VALUE is treated as "key not in the asset map"; it is checked before
            // getAsset.
            if (idx == Integer.MIN_VALUE) return false;
            Fluid fluid = Fluid.getAssetMap().getAsset(idx);
            if (fluid == null) return false;
            // Always writes the fluid's max level, so a partial level cannot be set here.
            return section.setFluid(x, y, z, fluid, (byte) fluid.getMaxFluidLevel());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Clears the fluid cell at world-space {@code (x, y, z)} (level 0,
     * {@link Fluid#EMPTY}). Returns {@code true} when the section accepted the write;
     * {@code false} when the chunk/section isn't loaded/reachable. Never throws.
     */
    public static boolean clearFluidAt(World world, int x, int y, int z) {
        try {
            FluidSection section = sectionAt(world, x, y, z);
            if (section == null) return false;
            return section.setFluid(x, y, z, Fluid.EMPTY, (byte) 0);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 6-face neighbor offsets (down, up, +x, -x, +z, -z). */
    private static final int[][] NEIGHBOR_OFFSETS = {
        {0, -1, 0}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
    };

    /** The fluid key of the first present (non-empty) 6-neighbor of {@code (x,y,z)}, in
     *  {@link #NEIGHBOR_OFFSETS} order, or {@code null} when all neighbors are
     *  dry/unloaded. */
    public static String neighborFluidKey(World world, int x, int y, int z) {
        // Order decides the result: a fluid below wins over one above, and vertical neighbors win
        // over horizontal ones.
        for (int[] o : NEIGHBOR_OFFSETS) {
            String key = fluidKeyAt(world, x + o[0], y + o[1], z + o[2]);
            if (isPresent(key)) return key;
        }
        return null;
    }

    /** {@code true} for a real fluid key (non-null, non-empty, not the {@link #EMPTY_KEY}
     *  sentinel). */
    public static boolean isPresent(String fluidKey) {
        // An empty string counts as absent, just like null and the "Empty" sentinel.
        return fluidKey != null && !fluidKey.isEmpty() && !EMPTY_KEY.equals(fluidKey);
    }

    /** {@code true} when the fluid cell at {@code (x,y,z)} holds ANY fluid. */
    public static boolean hasFluidAt(World world, int x, int y, int z) {
        return isPresent(fluidKeyAt(world, x, y, z));
    }

    /** {@code true} when {@code fluidKey} maps to {@link FluidType#WATER}. */
    public static boolean isWater(String fluidKey) {
        // An unrecognized or absent key maps to null, so this is false.
        return toFluidType(fluidKey) == FluidType.WATER;
    }

    /** {@code true} when the fluid cell at {@code (x,y,z)} is water. */
    public static boolean isWaterAt(World world, int x, int y, int z) {
        return isWater(fluidKeyAt(world, x, y, z));
    }

    /** Maps a Hytale fluid key to the mod's {@link FluidType}, ignoring any suffix after
     *  the first underscore, or {@code null} for an unrecognized/empty key. */
    public static FluidType toFluidType(String fluidKey) {
        if (!isPresent(fluidKey)) return null;
        String base = fluidKey;
        // Only a cut at index > 0 is made, e.g. "Water_Source" becomes "Water", while "_Water"
        // stays whole and maps to null.
        int us = base.indexOf('_');
        if (us > 0) base = base.substring(0, us);
        return switch (base) {
            case "Water" -> FluidType.WATER;
            case "Lava"  -> FluidType.LAVA;
            case "Tar"   -> FluidType.TAR;
            // Engine names differ from mod names here: Slime becomes SAP and Poison becomes
            // CREOSOTE.
            case "Slime" -> FluidType.SAP;
            case "Poison" -> FluidType.CREOSOTE;
            default -> null;
        };
    }

    /** The {@link FluidType} at {@code (x,y,z)}, or {@code null} when dry/unrecognized. */
    public static FluidType fluidTypeAt(World world, int x, int y, int z) {
        return toFluidType(fluidKeyAt(world, x, y, z));
    }
}
