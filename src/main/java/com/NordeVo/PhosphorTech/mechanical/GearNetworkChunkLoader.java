package com.NordeVo.PhosphorTech.mechanical;

import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps chunks containing registered mechanical nodes loaded and ticking.
 *
 *   1. {@link #heartbeatTick(World)} — every HEARTBEAT_INTERVAL ticks (~0.6 s) calls
 *      resetActiveTimer and resetKeepAlive on every pinned chunk and re-asserts
 *      setFlag(TICKING, true).
 *
 *   2. addKeepLoaded / removeKeepLoaded — called when a chunk is pinned / released.
 *
 * All chunk methods are looked up by reflection; any that cannot be found are skipped.
 *
 * ── Pin / unpin lifecycle ─────────────────────────────────────────────────────────────────────
 *
 *   onNodeRegistered → try ChunkAccess.getChunk → pin immediately if loaded, otherwise
 *                      fire world.execute() to retry on the world thread.
 *   onNodeRemoved    → unpin via removeKeepLoaded when the last node in a chunk leaves.
 *   onWorldUnload    → bulk unpin all chunks for that world.
 */
public final class GearNetworkChunkLoader {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private GearNetworkChunkLoader() {}

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // Reflection — resolved once on first pin.
    // All fields are best-effort: any Method left null is simply not called.
    // ═══════════════════════════════════════════════════════════════════════════════════════
    private static volatile boolean resolved        = false;
    /**
     * Set before the probe runs, so reflection is tried once per process. A failed or partial
     * probe is never repeated with another chunk.
     */
    private static volatile boolean resolveAttempted = false;

    /**
     * Each handle stays null when the chunk class has no public method of that name and arity;
     * callers check for null before invoking.
     */
    private static Method addKeepLoaded;
    private static Method removeKeepLoaded;
    private static Method resetKeepAlive;
    private static Method resetActiveTimer;
    private static Method setFlag;
    private static Object flagTicking;

    private static synchronized void tryResolve(WorldChunk sample) {
        if (resolveAttempted) return;
        resolveAttempted = true;
        try {
            Class<?> wc = sample.getClass();
            // getMethods lists public methods, including inherited ones. If several match one
            // rule, the last one seen is kept.
            for (Method m : wc.getMethods()) {
                String n  = m.getName();
                int    pc = m.getParameterCount();
                if      ("addKeepLoaded".equals(n)   && pc == 0) addKeepLoaded   = m;
                else if ("removeKeepLoaded".equals(n) && pc == 0) removeKeepLoaded = m;
                else if ("resetKeepAlive".equals(n)   && pc == 0) resetKeepAlive   = m;
                else if ("resetActiveTimer".equals(n) && pc == 0) resetActiveTimer = m;
                else if ("setFlag".equals(n) && pc == 2
                         && m.getParameterTypes()[1] == boolean.class) {
                    setFlag = m;
                    // Extract the TICKING enum constant
                    Class<?> flagClass = m.getParameterTypes()[0];
                    if (flagClass.isEnum()) {
                        for (Object c : flagClass.getEnumConstants()) {
                            if ("TICKING".equals(((Enum<?>) c).name())) {
                                flagTicking = c;
                                break;
                            }
                        }
                    }
                }
            }
            // True only when addKeepLoaded was found; the other handles do not affect it.
            resolved = addKeepLoaded != null;
            System.out.println("[PhosphorTech] GearNetworkChunkLoader: reflection resolved"
                + " (addKeepLoaded=" + (addKeepLoaded != null)
                + " removeKeepLoaded=" + (removeKeepLoaded != null)
                + " resetKeepAlive=" + (resetKeepAlive != null)
                + " resetActiveTimer=" + (resetActiveTimer != null)
                + " setFlag=" + (setFlag != null)
                + " TICKING=" + (flagTicking != null) + ")");
        } catch (Throwable t) {
            System.out.println("[PhosphorTech] GearNetworkChunkLoader: reflection probe failed: " + t);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // State maps
    // ═══════════════════════════════════════════════════════════════════════════════════════

    /** world → chunkIndex → set of positionKeys that are registered in that chunk */
    private static final ConcurrentHashMap<World, ConcurrentHashMap<Long, Set<String>>>
        NODE_POSITIONS = new ConcurrentHashMap<>();

    /** world → chunkIndex → the WorldChunk object we currently hold a keepalive on */
    private static final ConcurrentHashMap<World, ConcurrentHashMap<Long, WorldChunk>>
        PINNED = new ConcurrentHashMap<>();

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // Heartbeat tick
    // ═══════════════════════════════════════════════════════════════════════════════════════

    /** Ticks between refresh calls (HEARTBEAT_INTERVAL game-ticks ≈ 0.6 s). */
    private static final int HEARTBEAT_INTERVAL = 12;
    /** world → its heartbeat count; each world ticks on its own thread and counts for itself. */
    private static final ConcurrentHashMap<World, Integer> heartbeatCounter = new ConcurrentHashMap<>();

    /**
     * Guard: only advance a world's heartbeatCounter once per game-tick, however often it calls.
     * The tick index is derived from nanoTime (50 ms per tick).
     */
    private static final ConcurrentHashMap<World, Long> lastHeartbeatFrame = new ConcurrentHashMap<>();
    /**
     * With HEARTBEAT_INTERVAL 12, a refresh lands every 12 × 50 ms = 600 ms.
     */
    private static final long TICK_NS = 50_000_000L; // 50 ms = 1 game-tick at 20 tps

    /**
     * Re-asserts TICKING + resets keepAlive for all pinned chunks in the given world,
     * and tries to pin any tracked chunk that is not pinned yet.
     *
     * <p>A per-tick guard ensures the counter only advances once per game-tick, so the heartbeat
     * fires every HEARTBEAT_INTERVAL ticks.
     */
    public static void heartbeatTick(World world) {
        if (world == null) return;

        // ── Per-frame guard: hold the counter until a new game-tick window starts ───────────
        long frame = System.nanoTime() / TICK_NS;
        Long last = lastHeartbeatFrame.put(world, frame);
        if (last != null && frame == last) return;

        // Counts distinct frames, not calls. The scan runs on the 12th new frame, then the count
        // restarts at zero.
        if (heartbeatCounter.merge(world, 1, Integer::sum) < HEARTBEAT_INTERVAL) return;
        heartbeatCounter.put(world, 0);

        ConcurrentHashMap<Long, Set<String>> chunkMap = NODE_POSITIONS.get(world);
        if (chunkMap == null || chunkMap.isEmpty()) return;
        ConcurrentHashMap<Long, WorldChunk> pinned =
            PINNED.computeIfAbsent(world, w -> new ConcurrentHashMap<>());

        // Iterating a ConcurrentHashMap key set tolerates nodes being added or removed during the
        // scan.
        for (Long chunkIdx : chunkMap.keySet()) {
            WorldChunk chunk = pinned.get(chunkIdx);
            if (chunk == null) {
                // Chunk wasn't pinned yet; try again now in case it has since loaded.
                WorldChunk fresh = ChunkAccess.getChunk(world, chunkIdx);
                // While the chunk stays unavailable, each heartbeat queues one more world-thread
                // retry.
                if (fresh != null)   pinChunk(world, chunkIdx, fresh);
                else                 schedulePin(world, chunkIdx); // re-try on world thread
            } else {
                reassert(chunk);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════════════════════════════

    /**
     * Called when a mechanical node is registered at {@code posKey}.
     * Tries to pin the chunk immediately; if it isn't loaded yet, schedules a pin
     * on the world thread.
     */
    public static void onNodeRegistered(World world, long chunkIdx, String posKey) {
        if (world == null) return;

        // Track this position in the chunk
        Set<String> positions = NODE_POSITIONS
            .computeIfAbsent(world, w -> new ConcurrentHashMap<>())
            .computeIfAbsent(chunkIdx, k -> ConcurrentHashMap.newKeySet());
        // A position that is already present is ignored, so registering twice needs only one
        // removal.
        positions.add(posKey);

        // Already pinned this chunk — nothing more to do
        ConcurrentHashMap<Long, WorldChunk> pinned =
            PINNED.computeIfAbsent(world, w -> new ConcurrentHashMap<>());
        // A chunk is pinned at most once, however many nodes it holds.
        if (pinned.containsKey(chunkIdx)) return;

        // Try to pin immediately if the chunk is already loaded
        WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
        if (chunk != null) {
            pinChunk(world, chunkIdx, chunk);
        } else {
            // Chunk not available yet — retry on the world thread
            schedulePin(world, chunkIdx);
        }
    }

    /**
     * Called when a mechanical node is removed from {@code posKey}.
     * Unpins the chunk only when no other registered node remains in it.
     */
    public static void onNodeRemoved(World world, long chunkIdx, String posKey) {
        if (world == null) return;

        ConcurrentHashMap<Long, Set<String>> chunkMap = NODE_POSITIONS.get(world);
        if (chunkMap == null) return;

        Set<String> positions = chunkMap.get(chunkIdx);
        if (positions == null) return;

        // An unknown posKey leaves the set unchanged. The chunk is released only when its last
        // position goes.
        positions.remove(posKey);
        if (positions.isEmpty()) {
            chunkMap.remove(chunkIdx);
            releasePin(world, chunkIdx);
        }
    }

    /** Called when a world is being torn down — unpins every chunk for that world. */
    public static void onWorldUnload(World world) {
        // Tracked positions are dropped first, so later heartbeats for this world find nothing and
        // do not pin again.
        NODE_POSITIONS.remove(world);
        heartbeatCounter.remove(world);
        lastHeartbeatFrame.remove(world);
        ConcurrentHashMap<Long, WorldChunk> pinned = PINNED.remove(world);
        if (pinned == null) return;
        for (WorldChunk chunk : pinned.values()) {
            try { if (removeKeepLoaded != null) removeKeepLoaded.invoke(chunk); } catch (Throwable ignored) {}
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // Internal helpers
    // ═══════════════════════════════════════════════════════════════════════════════════════

    private static void pinChunk(World world, long chunkIdx, WorldChunk chunk) {
        // The first chunk ever pinned supplies the runtime class that the reflection probe
        // inspects.
        if (!resolveAttempted) tryResolve(chunk);

        // Recorded before addKeepLoaded runs, so a chunk whose call throws still counts as pinned.
        // Heartbeats then reassert it rather than pin it again.
        PINNED.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).put(chunkIdx, chunk);
        try {
            if (addKeepLoaded != null) addKeepLoaded.invoke(chunk);
            reassert(chunk);
        } catch (Throwable t) {
            System.out.println("[PhosphorTech] GearNetworkChunkLoader: pinChunk failed: " + t);
        }
    }

    /**
     * Only chunks recorded in PINNED are released; a chunk that was never pinned needs no
     * removeKeepLoaded call.
     */
    private static void releasePin(World world, long chunkIdx) {
        ConcurrentHashMap<Long, WorldChunk> pinned = PINNED.get(world);
        if (pinned == null) return;
        WorldChunk chunk = pinned.remove(chunkIdx);
        if (chunk == null) return;
        try { if (removeKeepLoaded != null) removeKeepLoaded.invoke(chunk); } catch (Throwable ignored) {}
    }

    private static void reassert(WorldChunk chunk) {
        // All three calls share one try, so an exception in an earlier call silently skips the
        // later ones.
        try {
            if (resetActiveTimer != null) resetActiveTimer.invoke(chunk);
            if (resetKeepAlive   != null) resetKeepAlive.invoke(chunk);
            // Needs both the setFlag handle and an enum constant named TICKING; otherwise the flag
            // is left alone.
            if (setFlag != null && flagTicking != null) setFlag.invoke(chunk, flagTicking, true);
        } catch (Throwable ignored) {}
    }

    /** Schedule a pin on the world thread; it is skipped if the chunk is still unavailable. */
    private static void schedulePin(World world, long chunkIdx) {
        try {
            // The task looks the chunk up again when it runs. If it is still missing, the task
            // does nothing and the next heartbeat tries again. A chunk whose nodes were removed,
            // or whose world was unloaded, meanwhile is not pinned: nothing would release it.
            world.execute(() -> {
                WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
                ConcurrentHashMap<Long, Set<String>> chunkMap = NODE_POSITIONS.get(world);
                if (chunk != null && chunkMap != null && chunkMap.containsKey(chunkIdx)) pinChunk(world, chunkIdx, chunk);
            });
        } catch (Throwable t) {
            System.out.println("[PhosphorTech] GearNetworkChunkLoader: schedulePin failed: " + t);
        }
    }
}
