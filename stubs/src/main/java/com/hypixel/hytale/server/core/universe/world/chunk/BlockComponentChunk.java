// Stand-in for the game server's per-column table of block entities, by block index.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockComponentChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentChunk> TYPE = new ComponentType<>(BlockComponentChunk.class);

    final Map<Integer, Ref<ChunkStore>> entities = new ConcurrentHashMap<>();

    /** The block entities of the column, by block index. */
    public Map<Integer, Ref<ChunkStore>> getEntityReferences() { return entities; }

    /** The live block entity at the world position, or null. */
    public Holder<ChunkStore> getHolder(int x, int y, int z) {
        Ref<ChunkStore> r = entities.get(ChunkUtil.indexBlock(x, y, z));
        return r == null ? null : r.getStore().getHolder(r);
    }

    public static ComponentType<ChunkStore, BlockComponentChunk> getComponentType() { return TYPE; }

    @Override
    public BlockComponentChunk clone() { return this; }
}
