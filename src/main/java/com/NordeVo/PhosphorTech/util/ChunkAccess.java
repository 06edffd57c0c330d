package com.NordeVo.PhosphorTech.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central chunk-component lookup helper built on the {@link ChunkStore} API.
 */
public final class ChunkAccess {

    private ChunkAccess() {}

    /**
     * Synchronous chunk lookup. Returns the {@link WorldChunk} component,
     * or {@code null} if the chunk has no current reference in the store.
     *
     * @param world    the world whose ChunkStore to query
     * @param chunkIdx packed chunk index
     * @return the {@link WorldChunk}, or {@code null} if not loaded
     */
    @Nullable
    public static WorldChunk getChunk(@Nonnull World world, long chunkIdx) {
        // A missing reference means the chunk is not in the store right now. No load is attempted
        // here.
        Ref<ChunkStore> ref = world.getChunkStore().getChunkReference(chunkIdx);
        if (ref == null) return null;
        return world.getChunkStore().getStore().getComponent(ref, WorldChunk.getComponentType());
    }

    /**
     * Asynchronous chunk lookup. Resolves the chunk reference and reads the
     * {@link WorldChunk} component on the world's executor.
     *
     * @param world    the world whose ChunkStore to query
     * @param chunkIdx packed chunk index
     * @return future resolving to the {@link WorldChunk}, or {@code null}
     *         if no chunk could be resolved
     */
    @Nonnull
    public static CompletableFuture<WorldChunk> getChunkAsync(@Nonnull World world, long chunkIdx) {
        ChunkStore chunkStore = world.getChunkStore();
        // The reference is resolved asynchronously, and the component read then runs on the world
        // as executor, not on the thread that completed the lookup. A null reference completes the
        // future with null rather than exceptionally.
        return chunkStore.getChunkReferenceAsync(chunkIdx, 4)
                .thenApplyAsync(ref -> ref == null
                        ? null
                        : chunkStore.getStore().getComponent(ref, WorldChunk.getComponentType()),
                        world);
    }
}
