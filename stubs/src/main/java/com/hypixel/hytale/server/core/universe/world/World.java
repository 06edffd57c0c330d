// Stand-in for the game server's world: its chunk and entity stores, its players, and a world
// thread that runs queued tasks and ticks every system at a fixed rate.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class World implements Executor {
    public static final int TPS = 30;

    private final String name;
    private final ChunkStore chunkStore;
    private final EntityStore entityStore;
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private long tick;

    public World(String name) {
        this.name = name;
        this.chunkStore = new ChunkStore(this);
        this.entityStore = new EntityStore(this);
    }

    public String getName() { return name; }
    public ChunkStore getChunkStore() { return chunkStore; }
    public EntityStore getEntityStore() { return entityStore; }
    public List<PlayerRef> getPlayerRefs() { return players; }
    public long getTick() { return tick; }

    public void addPlayer(PlayerRef player) { players.add(player); }

    /** Makes the calling thread the world thread. */
    public void bindThread() { thread = Thread.currentThread(); }

    public boolean isInThread() { return Thread.currentThread() == thread; }

    /** Runs the task on the world thread: at once when called from it, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isInThread()) task.run(); else tasks.add(task);
    }

    /** The chunk, made when it is new. */
    public WorldChunk getChunk(long index) {
        Ref<ChunkStore> ref = chunkStore.loadChunk(index);
        return chunkStore.getStore().getComponent(ref, WorldChunk.getComponentType());
    }

    /** The chunk if it is loaded, else null. */
    public WorldChunk getChunkIfInMemory(long index) {
        Ref<ChunkStore> ref = chunkStore.getChunkReference(index);
        return ref == null ? null : chunkStore.getStore().getComponent(ref, WorldChunk.getComponentType());
    }

    /** Loads the chunks within radius chunks of the block column (x, z). */
    public void loadArea(int x, int z, int radius) {
        for (int cx = (x >> 4) - radius; cx <= (x >> 4) + radius; cx++)
            for (int cz = (z >> 4) - radius; cz <= (z >> 4) + radius; cz++) chunkStore.loadChunk(ChunkUtil.indexChunk(cx, cz));
    }

    /** One world tick on the world thread: queued tasks, then chunk-side and entity-side systems. */
    public void tick() {
        float dt = 1f / TPS;
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try { r.run(); } catch (RuntimeException e) { System.out.println("[Host] world task failed: " + e); }
        }
        chunkStore.getStore().tick(dt);
        entityStore.getStore().tick(dt);
        tick++;
    }
}
