// Stand-in for the game server's chunk-side store: chunk columns and block entities are its
// entities; a chunk is made on demand by the world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this, REGISTRY.getSystems());
    }

    public Store<ChunkStore> getStore() { return store; }
    public World getWorld() { return world; }

    /** The loaded chunk's reference, or null; loads nothing. */
    public Ref<ChunkStore> getChunkReference(long index) { return chunks.get(index); }

    /** The chunk's reference, loading (making) the chunk first when needed, on the world thread. */
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index, int flags) {
        Ref<ChunkStore> ref = chunks.get(index);
        if (ref != null) return CompletableFuture.completedFuture(ref);
        return CompletableFuture.supplyAsync(() -> loadChunk(index), world);
    }

    public LongSet getChunkIndexes() { return new LongOpenHashSet(chunks.keySet()); }

    /** Loads the chunk, making it with a flat stone ground when it is new. */
    public synchronized Ref<ChunkStore> loadChunk(long index) {
        Ref<ChunkStore> ref = chunks.get(index);
        if (ref == null) {
            ref = WorldChunk.create(world, index);
            chunks.put(index, ref);
        }
        return ref;
    }
}
