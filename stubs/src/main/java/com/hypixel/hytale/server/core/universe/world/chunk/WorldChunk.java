// Stand-in for the game server's chunk column (16 x 320 x 16): block ids, rotations and filler
// per cell, stored in 16-high sections, with a flat stone ground up to y = GROUND_Y. It takes
// world coordinates. Block entities live in the column's BlockComponentChunk.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashSet;
import java.util.Set;

public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>(WorldChunk.class);
    public static final int HEIGHT = 320;
    public static final int GROUND_Y = 64;

    private final World world;
    private final long index;
    private Ref<ChunkStore> ref;
    private final int[][] ids = new int[HEIGHT / 16][];
    private final byte[][] rotations = new byte[HEIGHT / 16][];
    private final int[][] fillers = new int[HEIGHT / 16][];
    private final Set<Integer> ticking = new HashSet<>();
    private int keepLoaded;
    private boolean needsSaving;

    private WorldChunk(World world, long index) { this.world = world; this.index = index; }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() { return TYPE; }

    /** Makes the chunk entity of a new chunk: stone up to GROUND_Y, air above. */
    public static Ref<ChunkStore> create(World world, long index) {
        WorldChunk chunk = new WorldChunk(world, index);
        int stone = BlockType.getAssetMap().getIndex("Rock_Stone");
        for (int y = 0; y <= GROUND_Y; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) chunk.section(y)[cell(x, y, z)] = stone;
        Holder<ChunkStore> holder = new Holder<>();
        holder.addComponent(TYPE, chunk);
        holder.addComponent(BlockComponentChunk.getComponentType(), new BlockComponentChunk());
        chunk.ref = world.getChunkStore().getStore().addEntity(holder, AddReason.LOAD);
        return chunk.ref;
    }

    public Ref<ChunkStore> getReference() { return ref; }
    public World getWorld() { return world; }
    public int getX() { return ChunkUtil.xOfChunkIndex(index); }
    public int getZ() { return ChunkUtil.zOfChunkIndex(index); }

    private static int cell(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }

    private int[] section(int y) {
        int s = y >> 4;
        if (ids[s] == null) { ids[s] = new int[4096]; rotations[s] = new byte[4096]; fillers[s] = new int[4096]; }
        return ids[s];
    }

    private static boolean outside(int y) { return y < 0 || y >= HEIGHT; }

    public int getBlock(int x, int y, int z) {
        if (outside(y)) return 0;
        int[] s = ids[y >> 4];
        return s == null ? 0 : s[cell(x, y, z)];
    }

    public BlockType getBlockType(int x, int y, int z) { return BlockType.getAssetMap().getAsset(getBlock(x, y, z)); }

    public int getRotationIndex(int x, int y, int z) {
        if (outside(y) || rotations[y >> 4] == null) return 0;
        return rotations[y >> 4][cell(x, y, z)];
    }

    public int getFiller(int x, int y, int z) {
        if (outside(y) || fillers[y >> 4] == null) return 0;
        return fillers[y >> 4][cell(x, y, z)];
    }

    /**
     * Writes the cell. Emptying it removes its block entity; a block entity stays through a
     * change to another block type. A block type that carries state components gets a new block
     * entity when the cell has none.
     */
    public boolean setBlock(int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        if (outside(y)) return false;
        section(y)[cell(x, y, z)] = id;
        rotations[y >> 4][cell(x, y, z)] = (byte) rotation;
        fillers[y >> 4][cell(x, y, z)] = filler;
        needsSaving = true;
        if (id == 0) {
            removeBlockEntity(x, y, z);
        } else if (getBlockComponentEntity(x, y, z) == null && type != null && !type.getStateComponentIds().isEmpty()) {
            Holder<ChunkStore> holder = new Holder<>();
            for (String state : type.getStateComponentIds()) {
                @SuppressWarnings("unchecked")
                ComponentType<ChunkStore, Object> t = (ComponentType<ChunkStore, Object>) ChunkStore.REGISTRY.getType(state);
                holder.putComponent(t, ChunkStore.REGISTRY.create(state));
            }
            addBlockEntity(x, y, z, holder);
        }
        return true;
    }

    /** Writes the block and makes the holder the cell's block entity, in place of any other. */
    public void setState(int x, int y, int z, BlockType type, int rotation, Holder<ChunkStore> holder) {
        if (outside(y)) return;
        removeBlockEntity(x, y, z);
        section(y)[cell(x, y, z)] = BlockType.getAssetMap().getIndex(type.getId());
        rotations[y >> 4][cell(x, y, z)] = (byte) rotation;
        fillers[y >> 4][cell(x, y, z)] = 0;
        needsSaving = true;
        addBlockEntity(x, y, z, holder);
    }

    private void addBlockEntity(int x, int y, int z, Holder<ChunkStore> holder) {
        int blockIndex = ChunkUtil.indexBlock(x, y, z);
        holder.putComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(blockIndex, ref));
        components().put(blockIndex, world.getChunkStore().getStore().addEntity(holder, AddReason.SPAWN));
    }

    public Ref<ChunkStore> getBlockComponentEntity(int x, int y, int z) {
        return components().get(ChunkUtil.indexBlock(x, y, z));
    }

    /** The cell's live block entity, or null when it has none. */
    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        return getBlockComponentChunk().getHolder(x, y, z);
    }

    private void removeBlockEntity(int x, int y, int z) {
        Ref<ChunkStore> old = components().remove(ChunkUtil.indexBlock(x, y, z));
        if (old != null && old.isValid()) old.getStore().removeEntity(old, RemoveReason.REMOVE);
    }

    public BlockComponentChunk getBlockComponentChunk() {
        return world.getChunkStore().getStore().getComponent(ref, BlockComponentChunk.getComponentType());
    }

    private java.util.Map<Integer, Ref<ChunkStore>> components() { return getBlockComponentChunk().entities; }

    public boolean isTicking(int x, int y, int z) { return ticking.contains(ChunkUtil.indexBlock(x, y, z)); }

    public void setTicking(int x, int y, int z, boolean on) {
        if (on) ticking.add(ChunkUtil.indexBlock(x, y, z)); else ticking.remove(ChunkUtil.indexBlock(x, y, z));
    }

    public void markNeedsSaving() { needsSaving = true; }

    /** The stand-in never unloads chunks; the keep-loaded count is kept for what it is. */
    public void addKeepLoaded() { keepLoaded++; }
    public void removeKeepLoaded() { if (keepLoaded > 0) keepLoaded--; }
    public void resetKeepAlive() {}
    public int getKeepLoaded() { return keepLoaded; }

    @Override
    public WorldChunk clone() { return this; }
}
