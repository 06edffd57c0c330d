// Stand-in for the game server's block module.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

/**
 * BlockStateInfo pairs a column block index with its chunk ref; fillWorldPos turns the index into
 * world coordinates through ChunkUtil and the chunk's x and z, and gives false without a chunk.
 */
public class BlockModule {
    /** Where a block entity stands: its block index within its chunk column. */
    public static class BlockStateInfo implements Component<ChunkStore> {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE = new ComponentType<>(BlockStateInfo.class);

        private final int index;
        private final Ref<ChunkStore> chunkRef;

        public BlockStateInfo(int index, Ref<ChunkStore> chunkRef) { this.index = index; this.chunkRef = chunkRef; }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() { return TYPE; }

        public int getIndex() { return index; }
        public Ref<ChunkStore> getChunkRef() { return chunkRef; }

        /** Fills pos with the block's world position; false while its chunk is not there. */
        public boolean fillWorldPos(Store<ChunkStore> store, Vector3i pos) {
            WorldChunk chunk = chunkRef == null ? null : store.getComponent(chunkRef, WorldChunk.getComponentType());
            if (chunk == null) return false;
            pos.set(ChunkUtil.worldCoordFromLocalCoord(chunk.getX(), ChunkUtil.xFromBlockInColumn(index)),
                    ChunkUtil.yFromBlockInColumn(index),
                    ChunkUtil.worldCoordFromLocalCoord(chunk.getZ(), ChunkUtil.zFromBlockInColumn(index)));
            return true;
        }

        @Override
        public String toString() { return "block index " + index; }

        @Override
        public BlockStateInfo clone() { return new BlockStateInfo(index, chunkRef); }
    }
}
