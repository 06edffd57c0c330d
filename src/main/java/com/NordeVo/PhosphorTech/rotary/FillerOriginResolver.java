package com.NordeVo.PhosphorTech.rotary;

import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import org.joml.Vector3i;

/**
 * Resolves any part of a custom-shape block to the group's primary block via encoded filler.
 */
public final class FillerOriginResolver {

    /**
     * Five bits per axis give signed offsets from -16 to 15.
     */
    private static final int BITS_PER_AXIS = 5;
    private static final int MASK = (1 << BITS_PER_AXIS) - 1;

    private FillerOriginResolver() {}

    public static Vector3i resolvePrimary(World world, Vector3i pos) {
        try {
            WorldChunk chunk = ChunkAccess.getChunk(
                    world,
                    ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            if (chunk == null) return pos;
            int filler = chunk.getFiller(pos.x, pos.y, pos.z);
            // A zero filler marks the primary block itself.
            if (filler == 0) return pos;
            // Filler packs signed x, z, y offsets to the primary block, 5 bits each
            int dx = signExtend(filler & MASK);
            int dz = signExtend((filler >> BITS_PER_AXIS) & MASK);
            int dy = signExtend((filler >> (BITS_PER_AXIS * 2)) & MASK);
            // Subtracts the offset. For example, low five bits 0b11111 extend to dx = -1, so the
            // primary lies at pos.x + 1.
            return new Vector3i(pos.x - dx, pos.y - dy, pos.z - dz);
        } catch (Throwable ignored) {
            return pos;
        }
    }

    private static int signExtend(int v) {
        // Bit 4 is the sign bit. When it is set, all bits above the mask are filled with ones.
        return (v & (1 << 4)) != 0 ? (v | (~MASK)) : v;
    }
}
