/*
 * Gives each detached rotary block state a numbered slot and maps that slot to a fixed storage
 * position, to the state's original origin, to an optional current world position and to the
 * Holder carrying its components. allocateSlot hands out a slot, register links it to an origin,
 * storeHolder parks the holder, and unregister returns the slot to a free queue that is used
 * before fresh numbers. prewarmChunk pins the storage chunk, and three tick methods advance parked
 * holders: processing benches, any TickableBlockState, and bore states, the first two reached
 * through reflection.
 */
package com.NordeVo.PhosphorTech.rotary;

import com.NordeVo.PhosphorTech.blocks.BoreState;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Vector3i;

/**
 * Owns the slot-to-storage-position mapping for rotary block states.
 */
public final class RotaryStorageGrid {

    private RotaryStorageGrid() {}

    /**
     * Storage positions run in x from BASE_X to BASE_X + 14 and in y from 1 to 254, all at the
     * single z BASE_Z, which gives 3810 distinct spots.
     */
    private static final int BASE_X = 10_000_000;
    private static final int BASE_Y = 1;
    private static final int BASE_Z = 10_000_000;
    private static final int X_STRIDE = 15;
    private static final int Y_RANGE = 254;

    /**
     * Maps each slot to the origin it was registered for. The bench tick reads it, and
     * getCurrentPos uses it as a fallback.
     */
    private static final ConcurrentHashMap<Integer, Vector3i> SLOT_TO_ORIGIN = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> ORIGIN_TO_SLOT = new ConcurrentHashMap<>();
    /**
     * Holds the parked holders. Only slots present here are seen by slotForStoragePos and by the
     * tick methods.
     */
    private static final ConcurrentHashMap<Integer, Holder<ChunkStore>> SLOT_TO_HOLDER = new ConcurrentHashMap<>();
    /**
     * Records where a stored state currently sits, if that has been set. Bores receive this
     * position before each stored tick.
     */
    private static final ConcurrentHashMap<Integer, Vector3i> SLOT_CURRENT_POS = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Integer> FREE_SLOTS = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger NEXT_NEW_SLOT = new AtomicInteger(0);

    public static int allocateSlot() {
        Integer recycled = FREE_SLOTS.poll();
        // Fresh numbers come from a counter that only grows, so a slot is reused only after
        // unregister puts it back in the queue.
        return recycled != null ? recycled : NEXT_NEW_SLOT.getAndIncrement();
    }

    public static Vector3i storagePos(int slot) {
        // Example: slot 37 gives xOff 37 % 15 = 7 and yOff (37 / 15) % 254 = 2, so the position is
        // (BASE_X + 7, 3, BASE_Z). The mapping repeats every 3810 slots, so slot 3810 lands on the
        // same position as slot 0.
        int xOff = slot % X_STRIDE;
        int yOff = (slot / X_STRIDE) % Y_RANGE;
        return new Vector3i(BASE_X + xOff, BASE_Y + yOff, BASE_Z);
    }

    public static void register(Vector3i origPos, int slot) {
        String key = key(origPos);
        SLOT_TO_ORIGIN.put(slot, new Vector3i(origPos));
        ORIGIN_TO_SLOT.put(key, slot);
    }

    public static void rekeyOrigin(Vector3i oldOrigPos, Vector3i newOrigPos) {
        String oldKey = key(oldOrigPos);
        // If the old origin was never registered, nothing changes. Otherwise the same slot, with
        // its holder and current position, carries over to the new origin.
        Integer slot = ORIGIN_TO_SLOT.remove(oldKey);
        if (slot == null) return;
        ORIGIN_TO_SLOT.put(key(newOrigPos), slot);
        SLOT_TO_ORIGIN.put(slot, new Vector3i(newOrigPos));
    }

    public static void unregister(Vector3i origPos) {
        String key = key(origPos);
        // Unknown origins are ignored. A known origin clears every slot map, discards any parked
        // holder and queues the slot for reuse.
        Integer slot = ORIGIN_TO_SLOT.remove(key);
        if (slot != null) {
            SLOT_TO_ORIGIN.remove(slot);
            SLOT_TO_HOLDER.remove(slot);
            SLOT_CURRENT_POS.remove(slot);
            FREE_SLOTS.offer(slot);
        }
    }

    public static Integer slotForOrigin(Vector3i origPos) {
        return ORIGIN_TO_SLOT.get(key(origPos));
    }

    public static void setCurrentPos(int slot, int wx, int wy, int wz) {
        SLOT_CURRENT_POS.put(slot, new Vector3i(wx, wy, wz));
    }

    public static Vector3i getCurrentPos(int slot) {
        Vector3i cur = SLOT_CURRENT_POS.get(slot);
        // Falls back to the registered origin when no current position was recorded, and returns
        // null for an unknown slot.
        return cur != null ? cur : SLOT_TO_ORIGIN.get(slot);
    }

    public static void storeHolder(int slot, Holder<ChunkStore> holder) {
        // A null holder is ignored, which leaves any holder already parked for that slot in place.
        if (holder != null) SLOT_TO_HOLDER.put(slot, holder);
    }

    public static Holder<ChunkStore> takeHolder(int slot) {
        // Removing the holder means the tick methods and slotForStoragePos stop seeing the slot,
        // whereas peekHolder reads it without removing it.
        return SLOT_TO_HOLDER.remove(slot);
    }

    public static Holder<ChunkStore> peekHolder(int slot) {
        return SLOT_TO_HOLDER.get(slot);
    }

    public static int slotForStoragePos(Vector3i sPos) {
        int xOff = sPos.x - BASE_X, yOff = sPos.y - BASE_Y;
        // A cheap range check on x and y runs before the scan. The loop then compares z as well,
        // so only the exact position of a slot with a parked holder matches. For example, (BASE_X
        // + 7, 3, BASE_Z) returns 37 only while slot 37 holds a holder.
        if (xOff < 0 || xOff >= X_STRIDE || yOff < 0 || yOff >= Y_RANGE) return -1;
        for (var e : SLOT_TO_HOLDER.entrySet()) {
            Vector3i p = storagePos(e.getKey());
            if (p.x == sPos.x && p.y == sPos.y && p.z == sPos.z) return e.getKey();
        }
        return -1;
    }

    public static Vector3i getOriginForSlot(int slot) {
        return SLOT_TO_ORIGIN.get(slot);
    }

    public static Vector3i getStoragePos(Vector3i origPos) {
        Integer slot = ORIGIN_TO_SLOT.get(key(origPos));
        return slot == null ? null : storagePos(slot);
    }

    public static void prewarmChunk(World world) {
        try {
            // The chunk containing BASE_X, BASE_Z holds the storage positions. It is fetched
            // directly if already loaded, otherwise it is loaded asynchronously and the calling
            // thread blocks on join.
            long chunkIdx = ChunkUtil.indexChunkFromBlock(BASE_X, BASE_Z);
            WorldChunk wc = ChunkAccess.getChunk(world, chunkIdx);
            if (wc == null) {
                wc = ChunkAccess.getChunkAsync(world, chunkIdx).join();
                System.out.println("[RotaryStorage] Pre-warmed storage chunk at (" + BASE_X + ", " + BASE_Z + "): "
                        + (wc != null ? "ok" : "FAILED"));
            } else {
                System.out.println("[RotaryStorage] Storage chunk already in memory.");
            }
            if (wc != null) {
                // Asks the platform to keep this chunk loaded for the stored states.
                wc.addKeepLoaded();
            }
        } catch (Throwable t) {
            System.out.println("[RotaryStorage] prewarmChunk failed: " + t);
        }
    }

    public static void tickStoredBenches(World world, float dt) {
        if (SLOT_TO_HOLDER.isEmpty()) return;
        EntityStore esData = null;
        Store<EntityStore> entityStore = null;
        try { esData = world.getEntityStore(); if (esData != null) entityStore = esData.getStore(); } catch (Throwable ignored) {}
        if (entityStore == null) return;
        for (Map.Entry<Integer, Holder<ChunkStore>> entry : SLOT_TO_HOLDER.entrySet()) {
            Holder<ChunkStore> holder = entry.getValue();
            if (holder == null) continue;
            try {
                ComponentType<ChunkStore, ProcessingBenchBlock> pbbType = ProcessingBenchBlock.getComponentType();
                ComponentType<ChunkStore, BenchBlock> bbType = BenchBlock.getComponentType();
                ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType = BlockModule.BlockStateInfo.getComponentType();
                ProcessingBenchBlock pbb = holder.getComponent(pbbType);
                // Only holders carrying both ProcessingBenchBlock and BenchBlock are treated as
                // benches. The block state info may be null and is passed on unchanged.
                if (pbb == null) continue;
                BenchBlock bb = holder.getComponent(bbType);
                if (bb == null) continue;
                BlockModule.BlockStateInfo bsi = holder.getComponent(bsiType);
                Vector3i orig = SLOT_TO_ORIGIN.get(entry.getKey());
                int ox = orig != null ? orig.x : 0, oy = orig != null ? orig.y : 0, oz = orig != null ? orig.z : 0;
                BlockType bt = null;
                try { long ci = ChunkUtil.indexChunkFromBlock(ox, oz); var chunk = ChunkAccess.getChunk(world, ci);
                    // The block type comes from the block at the origin when its chunk is loaded
                    // and the index is positive. Otherwise it comes from the captured record for
                    // that origin in ShadowBlockRegistry, rejecting an index of Integer.MIN_VALUE
                    // or one that is not positive.
                    if (chunk != null) { int btIdx = chunk.getBlock(ox, oy, oz); if (btIdx > 0) bt = BlockType.getAssetMap().getAsset(btIdx); } } catch (Throwable ignored) {}
                if (bt == null) { var captured = ShadowBlockRegistry.getCaptured(ox, oy, oz);
                    if (captured != null) { int btIdx = BlockType.getAssetMap().getIndex(captured.blockTypeId());
                        if (btIdx != Integer.MIN_VALUE && btIdx > 0) bt = BlockType.getAssetMap().getAsset(btIdx); } }
                if (bt == null) continue;
                // The bench config is initialized from the block type on every tick, and a missing
                // method or a failure here is ignored.
                try { var initM = pbb.getClass().getMethod("initializeBenchConfig", BlockType.class); initM.invoke(pbb, bt); } catch (Throwable ignored) {}
                if (pbb.getItemContainer() == null) continue;
                for (Class<?> c = pbb.getClass(); c != null; c = c.getSuperclass()) {
                    // Walks from the concrete class up through its superclasses looking for a
                    // declared advanceProcessing with nine parameters. It passes dt, the entity
                    // store, the bench, the state info, the origin coordinates, the block type and
                    // 0, and logs any exception the call throws.
                    for (var m : c.getDeclaredMethods()) { if ("advanceProcessing".equals(m.getName()) && m.getParameterCount() == 9) {
                        try { m.setAccessible(true); m.invoke(pbb, dt, entityStore, bb, bsi, ox, oy, oz, bt, 0); } catch (Throwable t) {
                            HytaleLogger.getLogger().atWarning().log("[RotaryStorage] advanceProcessing threw on " + pbb.getClass().getSimpleName() + ": " + t); } break; } }
                }
            } catch (Throwable ignored) {}
        }
    }

    public static void tickStoredModdedStates(World world, float dt) {
        if (SLOT_TO_HOLDER.isEmpty()) return;
        for (Map.Entry<Integer, Holder<ChunkStore>> entry : SLOT_TO_HOLDER.entrySet()) {
            Holder<ChunkStore> holder = entry.getValue();
            if (holder == null) continue;
            try {
                Archetype<ChunkStore> archetype = holder.getArchetype();
                if (archetype == null || archetype.isEmpty()) continue;
                // Visits each component type in the holder's archetype from its minimum index up
                // to its length, skipping null types and components that fail to load.
                for (int i = archetype.getMinIndex(), max = archetype.length(); i < max; i++) {
                    ComponentType<ChunkStore, ? extends Component<ChunkStore>> ctype = archetype.get(i);
                    if (ctype == null) continue;
                    Object comp;
                    try { comp = holder.getComponent(ctype); } catch (Throwable t) { continue; }
                    if (comp == null) continue;
                    if (!(comp instanceof TickableBlockState)) continue;
                    try {
                        Field removedField = null;
                        for (Class<?> c = comp.getClass(); c != null; c = c.getSuperclass()) {
                            try { removedField = c.getDeclaredField("removed"); break; } catch (NoSuchFieldException ignored) {}
                        }
                        // A state whose class hierarchy has a boolean field named removed set to
                        // true is not ticked. Reflection failures here fall through to ticking.
                        if (removedField != null) { removedField.setAccessible(true); if ((Boolean) removedField.get(comp)) continue; }
                    } catch (Throwable ignored) {}
                    boolean called = false;
                    for (Class<?> c = comp.getClass(); c != null && !called; c = c.getSuperclass()) {
                        // Calls tickProcessing(World) on the nearest class that declares it, and a
                        // NoSuchMethodException moves the search up to the superclass.
                        try { var m = c.getDeclaredMethod("tickProcessing", World.class); m.setAccessible(true); m.invoke(comp, world); called = true; }
                        catch (NoSuchMethodException ignored) {} catch (Throwable t) {
                            HytaleLogger.getLogger().atWarning().log("[RotaryStorage] tickProcessing threw on " + comp.getClass().getSimpleName() + ": " + t);
                            // A tickProcessing that throws still counts as called, so it is not
                            // retried on a superclass implementation.
                            called = true; }
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    public static void tickStoredBores(World world, float dt, double speed) {
        if (SLOT_TO_HOLDER.isEmpty()) return;
        for (Map.Entry<Integer, Holder<ChunkStore>> entry : SLOT_TO_HOLDER.entrySet()) {
            Holder<ChunkStore> holder = entry.getValue();
            if (holder == null) continue;
            try {
                ComponentType<ChunkStore, BoreState> boreType = BoreState.COMPONENT_TYPE;
                if (boreType == null) continue;
                BoreState bore = holder.getComponent(boreType);
                if (bore == null) continue;
                Vector3i cur = getCurrentPos(entry.getKey());
                // Before the bore ticks, its cached position is set to the current position, or to
                // the origin when no current position is recorded.
                if (cur != null) bore.cachedPosition = new Vector3i(cur);
                bore.tickWhileStored(world, speed);
            } catch (Throwable t) {
                // A failure in one bore is logged and the loop moves on to the next holder.
                HytaleLogger.getLogger().atWarning().log("[RotaryStorage] tickWhileStored threw on BoreState: " + t);
            }
        }
    }

    private static String key(Vector3i v) {
        return v.x + "," + v.y + "," + v.z;
    }
}
