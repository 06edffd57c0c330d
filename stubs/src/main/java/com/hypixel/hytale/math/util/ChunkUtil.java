// Stand-in for the game server's chunk math: chunks are 16x16 columns; a chunk index packs the
// chunk x in the high and the chunk z in the low 32 bits; a block index packs y, local z, local x.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(int block) { return block >> 4; }
    public static long indexChunk(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xffffffffL); }
    public static long indexChunkFromBlock(int x, int z) { return indexChunk(x >> 4, z >> 4); }
    public static int xOfChunkIndex(long index) { return (int) (index >> 32); }
    public static int zOfChunkIndex(long index) { return (int) index; }
    public static int indexBlock(int x, int y, int z) { return (y << 8) | ((z & 15) << 4) | (x & 15); }
    public static int xFromBlockInColumn(int index) { return index & 15; }
    public static int yFromBlockInColumn(int index) { return index >> 8; }
    public static int zFromBlockInColumn(int index) { return (index >> 4) & 15; }
    public static int worldCoordFromLocalCoord(int chunkCoord, int local) { return (chunkCoord << 4) + local; }
}
