package com.NordeVo.PhosphorTech.rotary;

import com.NordeVo.PhosphorTech.blocks.SeatState;
import com.NordeVo.PhosphorTech.energy.CrystallineFluxNetwork;
import com.NordeVo.PhosphorTech.fluid.FluidCapable;
import com.NordeVo.PhosphorTech.fluid.FluidNetwork;
import com.NordeVo.PhosphorTech.heat.HeatCapable;
import com.NordeVo.PhosphorTech.heat.HeatNetwork;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joml.Vector3i;

/**
 * Captures a group of blocks around a pivot, either a 5×5 plane next to a locked face
 * or an explicit list of world positions, and moves them to storage, restores them,
 * or replays them rotated. All offsets are stored relative to the pivot.
 */
public final class BlockGroupCapture {

    // Neighbor fluid refill is currently disabled
    private static final boolean NEIGHBOR_FLUID_REFILL_ENABLED = false;

    /**
     * A single captured block: offset from pivot, its blockTypeId,
     * and optionally its saved entity data.
     */
    public record CapturedBlock(
        int dx, int dy, int dz,
        String blockTypeId,
        /**
         * The raw block type ID as returned from the world, which may be a state-variant key
         * while blockTypeId holds the derived base asset ID.
         */
        String visualBlockTypeId,
        int rotation,
        Holder<ChunkStore> entityHolder,
        /**
         * Non-null when copyEntity returned null during removal; moveToStorage retries the
         * copy from inside a CommandBuffer callback.
         */
        Ref<ChunkStore> orphanedEntityRef) {}

    /**
     * Captured blocks in encounter order. Restore paths index this list in parallel with
     * the storage slots returned by moveToStorage.
     */
    private final List<CapturedBlock> blocks = new ArrayList<>();

    private final Vector3i pivot;

    private BlockGroupCapture(Vector3i pivot) {
        // The pivot is copied so later changes to the caller's vector do not shift this capture.
        this.pivot = new Vector3i(pivot);
    }

    // ──────────────────────────────────────────────────────────────
    // Capture
    // ──────────────────────────────────────────────────────────────

    /**
     * Captures a 5×5 plane next to the pivot, one block out on the side given by lockedFace.
     */
    public static BlockGroupCapture capture(World world, Vector3i pivot, int lockedFace) {
        BlockGroupCapture cap = new BlockGroupCapture(pivot);

        // Offset per face index: +X, -X, +Y, -Y, +Z, -Z.
        int[] faceOffset = { 1,0,0, -1,0,0, 0,1,0, 0,-1,0, 0,0,1, 0,0,-1 };
        // lockedFace must be 0–5. Any other value indexes outside the table and throws, and
        // capture does not catch it. Example: lockedFace 3 gives (0, -1, 0), so the plane lies one
        // block below the pivot.
        int fx = faceOffset[lockedFace * 3];
        int fy = faceOffset[lockedFace * 3 + 1];
        int fz = faceOffset[lockedFace * 3 + 2];

        // 5×5 area = radius 2
        for (int u = -2; u <= 2; u++) {
            for (int v = -2; v <= 2; v++) {
                int dx, dy, dz;
                // Exactly one of fx, fy, fz is nonzero, so the plane always sits one block out
                // along the face axis and never contains the pivot. With lockedFace 3 the
                // candidates are dx and dz from -2 to 2 at dy = -1: 25 cells, of which only the
                // capturable ones are kept.
                if (fx != 0) {          // axis X: plane is YZ
                    dx = fx; dy = u; dz = v;
                } else if (fy != 0) {   // axis Y: plane is XZ
                    dx = u; dy = fy; dz = v;
                } else {                // axis Z: plane is XY
                    dx = u; dy = v;  dz = fz;
                }
                // Cells are appended in u-major order. Restore methods and storage slots depend on
                // this index order staying fixed after capture.
                tryAddCapturedCell(cap, world, pivot, dx, dy, dz);
            }
        }

        return cap;
    }

    /**
     * Captures exactly the explicitly-provided world positions.
     */
    public static BlockGroupCapture capture(World world, Vector3i pivot, Collection<Vector3i> worldPositions) {
        BlockGroupCapture cap = new BlockGroupCapture(pivot);
        // Each world position becomes a pivot-relative offset. The pivot itself is dropped. A
        // position listed twice is captured twice, giving two entries and later two storage slots.
        for (Vector3i wPos : worldPositions)
            tryAddCapturedCell(cap, world, pivot, wPos.x - pivot.x, wPos.y - pivot.y, wPos.z - pivot.z);
        return cap;
    }

    /**
     * Captures the pivot cell itself into this capture at offset (0, 0, 0).
     */
    public void capturePivotCell(World world) {
        // This is the only way an entry at offset (0, 0, 0) enters a capture, because
        // tryAddCapturedCell rejects that offset. It applies the same filters. Calling it twice
        // adds the pivot twice.
        int wx = pivot.x, wy = pivot.y, wz = pivot.z;
        try {
            WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null) return;
            BlockType bt = chunk.getBlockType(wx, wy, wz);
            if (bt == null) return;
            String rawId = bt.getId();
            if (rawId == null || rawId.isEmpty()) return;
            String id = rawId;
            if (rawId.startsWith("*")) {
                int stateMarker = rawId.indexOf("_State_Definitions_");
                String baseId = stateMarker >= 0 ? rawId.substring(1, stateMarker) : rawId.substring(1);
                int baseIdx = BlockType.getAssetMap().getIndex(baseId);
                if (baseIdx != Integer.MIN_VALUE && baseIdx != 0) id = baseId;
            }
            int assetIdx = BlockType.getAssetMap().getIndex(id);
            if (assetIdx == Integer.MIN_VALUE || assetIdx == 0) return;
            if ("RotaryPivotPlaceholder".equals(id)) return;
            int filler = chunk.getFiller(wx, wy, wz);
            if (filler != 0) return;
            int rot = chunk.getRotationIndex(wx, wy, wz);
            blocks.add(new CapturedBlock(0, 0, 0, id, rawId, rot, null, null));
        } catch (Throwable ignored) {}
    }

    /**
     * Appends one cell at a pivot-relative offset if it holds a capturable block. The pivot
     * offset, unloaded chunks, empty IDs, air or unknown types, placeholders and filler cells are
     * skipped silently, and so is any cell whose read throws. Holder and orphaned ref start null
     * and are filled by removeFromWorld.
     */
    private static void tryAddCapturedCell(BlockGroupCapture cap, World world, Vector3i pivot,
                                           int dx, int dy, int dz) {
        if (dx == 0 && dy == 0 && dz == 0) {
            return;
        }
        int wx = pivot.x + dx, wy = pivot.y + dy, wz = pivot.z + dz;
        try {
            WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null) return;
            BlockType bt = chunk.getBlockType(wx, wy, wz);
            if (bt == null) return;
                String rawId = bt.getId();
                if (rawId == null || rawId.isEmpty()) return;
                // For a state-variant key ("*<base>_State_Definitions_..."), keep rawId for visuals
                // and use the base asset ID when that base is registered.
                String id = rawId;
                if (rawId.startsWith("*")) {
                    // Example: "*Lamp_State_Definitions_On" yields baseId "Lamp". A key starting
                    // with "*" but lacking the marker only loses the "*". If the base is not
                    // registered, the raw key stays the ID and must itself be registered to be
                    // kept.
                    int stateMarker = rawId.indexOf("_State_Definitions_");
                    String baseId = stateMarker >= 0 ? rawId.substring(1, stateMarker) : rawId.substring(1);
                    int baseIdx = BlockType.getAssetMap().getIndex(baseId);
                    if (baseIdx != Integer.MIN_VALUE && baseIdx != 0) {
                        id = baseId;
                    }
                }
                // Skip air and unknown asset IDs
                int assetIdx = BlockType.getAssetMap().getIndex(id);
                if (assetIdx == Integer.MIN_VALUE || assetIdx == 0) return;
                // Never capture RotaryPivotPlaceholder blocks
                if ("RotaryPivotPlaceholder".equals(id)) {
                    return;
                }
                // Only capture root cells — skip filler cells of multiblock structures.
                int filler = chunk.getFiller(wx, wy, wz);
                if (filler != 0) {
                    return;
                }
                // Read rotation for exact restoration
                int rot = chunk.getRotationIndex(wx, wy, wz);
                cap.blocks.add(new CapturedBlock(dx, dy, dz, id, rawId, rot, null, null));
        } catch (Throwable ignored) {}
    }
    // ──────────────────────────────────────────────────────────────
    // Placeholder
    // ──────────────────────────────────────────────────────────────

    /**
     * Replaces all captured world positions with the placeholder block.
     */
    public void replaceWithPlaceholder(World world, String placeholderTypeId) {
        // Only an unknown ID aborts. The placeholder is written with rotation 0 wherever the chunk
        // is loaded, and positions in unloaded chunks keep their block. Entries are not changed,
        // so later removal and restores still use the captured block data.
        int idx = BlockType.getAssetMap().getIndex(placeholderTypeId);
        if (idx == Integer.MIN_VALUE) return;
        BlockType bt = BlockType.getAssetMap().getAsset(idx);
        if (bt == null) return;
        for (CapturedBlock b : blocks) {
            int wx = pivot.x + b.dx(), wy = pivot.y + b.dy(), wz = pivot.z + b.dz();
            try {
                WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
                if (chunk == null) continue;
                chunk.setBlock(wx, wy, wz, idx, bt, 0, 0, 262);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Removes all captured blocks from the world (sets them to air).
     *
     * Before each block is cleared its entity is saved: a copy of the live entity if possible,
     * otherwise the live ref is kept as orphanedEntityRef, or the chunk's holder is used when
     * there is no valid live ref. The updated entry replaces the old one in the blocks list.
     */
    public void removeFromWorld(World world, CommandBuffer<ChunkStore> commandBuffer) {
        // The index is kept so the updated entry is written back at the same position. List order,
        // and with it slot order, never changes here.
        for (int i = 0; i < blocks.size(); i++) {
            CapturedBlock b = blocks.get(i);
            int wx = pivot.x + b.dx(), wy = pivot.y + b.dy(), wz = pivot.z + b.dz();
            try {
                WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
                // A block in an unloaded chunk stays in the world, and its entry keeps a null
                // holder and ref.
                if (chunk == null) continue;

                int blockIndex = com.hypixel.hytale.math.util.ChunkUtil.indexBlock(wx, wy, wz);

                Holder<ChunkStore> savedHolder = null;
                Ref<ChunkStore> orphanedRef = null;
                try {
                    // Primary: copyEntity on the live ref to get an accurate snapshot.
                    Ref<ChunkStore> ref = chunk.getBlockComponentEntity(wx, wy, wz);
                    boolean refValid = ref != null && ref.isValid();
                    Holder<ChunkStore> holderRaw = chunk.getBlockComponentHolder(wx, wy, wz);
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                        "[BlockGroupCapture] removeFromWorld " + b.blockTypeId()
                        + " idx=" + blockIndex
                        + " ref=" + (ref != null ? (refValid ? "valid" : "invalid") : "null")
                        + " holder=" + (holderRaw != null ? "ok" : "null"));
                    // The entity is read here, before the block is overwritten with air further
                    // down.
                    if (refValid) {
                        Store<ChunkStore> store = ref.getStore();
                        try {
                            savedHolder = store.copyEntity(ref);
                        } catch (Throwable t) {
                            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                                "[BlockGroupCapture] copyEntity threw: " + t);
                        }
                        if (savedHolder != null) {
                            com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                                "[BlockGroupCapture] copyEntity ok for " + b.blockTypeId());
                        } else {
                            // Keep the live ref so moveToStorage can retry copyEntity
                            // from inside its CommandBuffer callback.
                            orphanedRef = ref;
                        }
                    } else if (holderRaw != null) {
                        // Live ref gone but the chunk still exposes a holder — use it directly as fallback.
                        savedHolder = holderRaw;
                    }
                } catch (Throwable t) {
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] removeFromWorld bcc lookup threw: " + t);
                }

                // Replace the block with air.
                BlockType airBt = BlockType.getAssetMap().getAsset(0);
                // Air is written even when the entity lookup failed. In that case the entry is
                // stored with both holder and ref null, and the block later returns without its
                // entity data.
                chunk.setBlock(wx, wy, wz, 0, airBt, 0, 0, 262);

                // Persist savedHolder + orphanedRef in the entry.
                blocks.set(i, new CapturedBlock(b.dx(), b.dy(), b.dz(), b.blockTypeId(), b.visualBlockTypeId(), b.rotation(), savedHolder, orphanedRef));
            } catch (Throwable t) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] removeFromWorld threw for " + b.blockTypeId() + ": " + t);
            }
        }
    }

    /**
     * Moves all captured blocks to storage zone positions, registered under their
     * ORIGINAL world positions so they can be retrieved on contraction.
     *
     * <p>Returns an int[] of storage slots, one per captured block (same order as blocks list).
     * The caller must pass this array back to restoreFromStorage on contraction.
     *
     * <p>Each block's entityHolder is kept in the storage grid under its slot, so the
     * restore methods can place it back together with the block.
     */
    public int[] moveToStorage(World world, CommandBuffer<ChunkStore> commandBuffer) {
        // slots[i] belongs to blocks.get(i). The array length equals the list size at call time,
        // and adding or removing entries afterwards breaks the pairing the restore methods rely
        // on.
        int[] slots = new int[blocks.size()];
        for (int i = 0; i < blocks.size(); i++) {
            CapturedBlock b = blocks.get(i);
            // Each entry gets its own newly allocated slot, even when two entries share a world
            // position.
            int slot = RotaryStorageGrid.allocateSlot();
            slots[i] = slot;
            Vector3i sPos = RotaryStorageGrid.storagePos(slot);

            // Original world position — key for the storage registry
            Vector3i origPos = new Vector3i(pivot.x + b.dx(), pivot.y + b.dy(), pivot.z + b.dz());

            // The holder goes into the grid before the block is placed. The storage block itself
            // gets no holder.
            RotaryStorageGrid.storeHolder(slot, b.entityHolder());

            // Place the physical block in storage
            placeBlockAndHolder(world, commandBuffer, sPos.x, sPos.y, sPos.z,
                b.blockTypeId(), b.rotation(), null, true); // null = no savedHolder in storage
            // Registered under the original world position, not the storage position. The restore
            // methods unregister by this same key even when they place the block elsewhere.
            RotaryStorageGrid.register(origPos, slot);

            // Re-register network nodes and, if entity capture was deferred (orphanedRef != null
            // because copyEntity returned null), retry the copy inside the CB lambda and update
            // the grid holder so the restore picks it up.
            if (commandBuffer != null) {
                // These values are read by the callback when the command buffer runs, after this
                // loop has finished.
                Holder<ChunkStore> holderForReg = b.entityHolder();
                Vector3i origPosForReg = new Vector3i(origPos);
                int slotFinal = slot;
                Ref<ChunkStore> orphanedRef = b.orphanedEntityRef();
                commandBuffer.run(store -> {
                    // Network nodes are registered at the original position while the block sits
                    // in storage. With a null commandBuffer neither this nor the deferred copy
                    // happens, and an orphaned entity is never captured.
                    reregisterNetworkNodes(holderForReg, origPosForReg);

                    // Retry capture if the entity ref was preserved during removeFromWorld
                    if (orphanedRef != null && orphanedRef.isValid()) {
                        try {
                            Holder<ChunkStore> deferredHolder = store.copyEntity(orphanedRef);
                            if (deferredHolder != null) {
                                // This replaces the grid holder stored above, so a restore that
                                // runs after this callback places the deferred copy.
                                RotaryStorageGrid.storeHolder(slotFinal, deferredHolder);
                                com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                                    "[BlockGroupCapture] deferred entity capture ok slot=%d at %s",
                                    slotFinal, origPosForReg);
                            } else {
                                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                                    "[BlockGroupCapture] deferred entity capture returned null slot=%d at %s",
                                    slotFinal, origPosForReg);
                            }
                        } catch (Throwable t) {
                            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                                "[BlockGroupCapture] deferred entity capture failed slot=%d: %s",
                                slotFinal, t);
                        }
                    }
                });
            }
        }
        return slots;
    }

    /**
     * Retrieves blocks from storage and places them back at their ORIGINAL world positions.
     *
     * @param slots int[] returned by moveToStorage — one storage slot per captured block
     */
    public void restoreFromStorage(World world, CommandBuffer<ChunkStore> commandBuffer, int[] slots) {
        for (int i = 0; i < blocks.size(); i++) {
            CapturedBlock b = blocks.get(i);
            int origWx = pivot.x + b.dx(), origWy = pivot.y + b.dy(), origWz = pivot.z + b.dz();
            Vector3i origPos = new Vector3i(origWx, origWy, origWz);

            // When slots is shorter than the list, the remaining entries are placed from their
            // captured holders, and the storage grid is not touched for them.
            if (i < slots.length) {
                int slot = slots[i];
                Vector3i sPos = RotaryStorageGrid.storagePos(slot);

                // Retrieve the stored holder, fall back to the CapturedBlock's holder
                Holder<ChunkStore> liveHolder = RotaryStorageGrid.takeHolder(slot);
                // The grid holder is preferred because the deferred copy in moveToStorage may have
                // replaced it. The captured holder is used only when the grid has none.
                if (liveHolder == null) liveHolder = b.entityHolder();

                // Clear the storage slot
                clearStorageSlot(world, sPos);

                // Place the block back at its original position.
                placeBlockAndHolder(world, commandBuffer, origWx, origWy, origWz,
                    b.blockTypeId(), b.rotation(), liveHolder, false);

                // Registry uses origPos as the key, so removing by origPos is correct.
                RotaryStorageGrid.unregister(origPos);
            } else {
                // No storage slot: restore with the captured holder
                placeBlockAndHolder(world, commandBuffer, origWx, origWy, origWz,
                    b.blockTypeId(), b.rotation(), b.entityHolder(), false);
            }
        }
    }

    /**
     * Retrieves blocks from storage and places each one at its original world position
     * translated by (ox, oy, oz).
     *
     * @param ox  translation X (dest_block.x − original_block.x)
     * @param oy  translation Y
     * @param oz  translation Z
     */
    public void restoreFromStorageAtOffset(World world, CommandBuffer<ChunkStore> commandBuffer,
                                          int[] slots, int ox, int oy, int oz) {
        for (int i = 0; i < blocks.size(); i++) {
            CapturedBlock b = blocks.get(i);
            int origWx = pivot.x + b.dx(), origWy = pivot.y + b.dy(), origWz = pivot.z + b.dz();
            Vector3i origPos = new Vector3i(origWx, origWy, origWz);
            // Example: an original block at (10, 64, 5) with offset (0, 1, -2) is placed at (10,
            // 65, 3).
            int destWx = origWx + ox, destWy = origWy + oy, destWz = origWz + oz;

            if (i < slots.length) {
                int slot = slots[i];
                Holder<ChunkStore> liveHolder = RotaryStorageGrid.takeHolder(slot);
                if (liveHolder == null) liveHolder = b.entityHolder();

                clearStorageSlot(world, RotaryStorageGrid.storagePos(slot));

                placeBlockAndHolder(world, commandBuffer, destWx, destWy, destWz,
                    b.blockTypeId(), b.rotation(), liveHolder, false);

                // Unregistered by original position, because that is the key moveToStorage
                // registered, not the destination.
                RotaryStorageGrid.unregister(origPos);
            } else {
                placeBlockAndHolder(world, commandBuffer, destWx, destWy, destWz,
                    b.blockTypeId(), b.rotation(), b.entityHolder(), false);
            }
        }
    }

    /**
     * Restores captured blocks to pre-computed destination positions, parallel to the blocks
     * list (same index = same block).
     *
     * @param destPositions absolute dest world positions, one per block in this.blocks
     * @param destRotations rotation value for each block (parallel to destPositions)
     */
    public void restoreFromStorageAtPositions(World world, CommandBuffer<ChunkStore> commandBuffer,
                                              int[] slots, java.util.List<Vector3i> destPositions,
                                              int[] destRotations) {
        for (int i = 0; i < blocks.size(); i++) {
            CapturedBlock b = blocks.get(i);
            Vector3i origPos = new Vector3i(pivot.x + b.dx(), pivot.y + b.dy(), pivot.z + b.dz());
            // destPositions needs at least one entry per block. A shorter list throws here and
            // stops the loop, with the earlier blocks already placed and their slots already
            // cleared.
            Vector3i dest = destPositions.get(i);
            // destRotations may be shorter than the list; missing entries keep the captured
            // rotation.
            int rot = (i < destRotations.length) ? destRotations[i] : b.rotation();

            if (i < slots.length) {
                int slot = slots[i];
                Holder<ChunkStore> liveHolder = RotaryStorageGrid.takeHolder(slot);
                if (liveHolder == null) liveHolder = b.entityHolder();

                clearStorageSlot(world, RotaryStorageGrid.storagePos(slot));

                placeBlockAndHolder(world, commandBuffer, dest.x, dest.y, dest.z,
                    b.blockTypeId(), rot, liveHolder, false);

                RotaryStorageGrid.unregister(origPos);
            } else {
                placeBlockAndHolder(world, commandBuffer, dest.x, dest.y, dest.z,
                    b.blockTypeId(), rot, b.entityHolder(), false);
            }
        }
    }

    /** Sets a single storage slot position to air; does nothing if its chunk is not loaded. */
    private static void clearStorageSlot(World world, Vector3i sPos) {
        try {
            WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(sPos.x, sPos.z));
            if (chunk == null) return;
            BlockType airBt = BlockType.getAssetMap().getAsset(0);
            chunk.setBlock(sPos.x, sPos.y, sPos.z, 0, airBt, 0, 0, 262);
        } catch (Throwable ignored) {}
    }

    // ──────────────────────────────────────────────────────────────
    // Restore
    // ──────────────────────────────────────────────────────────────

    /**
     * Restores all captured blocks at their original offsets.
     */
    public void restoreOriginal(World world, CommandBuffer<ChunkStore> commandBuffer) {
        // Places every entry at pivot plus offset with its captured holder. The storage grid is
        // neither read nor cleared.
        for (CapturedBlock b : blocks) {
            placeBlockAndHolder(world, commandBuffer, pivot.x + b.dx(), pivot.y + b.dy(), pivot.z + b.dz(),
                b.blockTypeId(), b.rotation(), b.entityHolder(), false);
        }
    }

    /**
     * Restores all captured blocks at rotated offsets (axis: 0=X, 1=Y, 2=Z).
     */
    public void restoreRotated(World world, int axis, CommandBuffer<ChunkStore> commandBuffer) {
        // Applies one quarter turn to both offset and orientation index, but the stored entries
        // stay unrotated, unlike rotated(axis). Example around Y: an entry at (2, 0, 0) with
        // rotation 0 is placed at (0, 0, -2) with rotation 3.
        for (CapturedBlock b : blocks) {
            int[] r = rotate90(b.dx(), b.dy(), b.dz(), axis);
            placeBlockAndHolder(world, commandBuffer, pivot.x + r[0], pivot.y + r[1], pivot.z + r[2],
                b.blockTypeId(), rotateIndex(b.rotation(), axis), b.entityHolder(), false);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Rotation math
    // ──────────────────────────────────────────────────────────────

    /** Returns a new capture with all blocks rotated 90° around the given axis. */
    public BlockGroupCapture rotated(int axis) {
        // The new capture has the same pivot and the same holder objects but its own list. Entries
        // keep their order, so a slot array from moveToStorage still pairs by index, and two calls
        // give a half turn.
        BlockGroupCapture next = new BlockGroupCapture(pivot);
        for (CapturedBlock b : blocks) {
            int[] r = rotate90(b.dx(), b.dy(), b.dz(), axis);
            // entityHolder preserved for restore; orphanedEntityRef is not carried over
            next.blocks.add(new CapturedBlock(r[0], r[1], r[2], b.blockTypeId(), b.visualBlockTypeId(),
                rotateIndex(b.rotation(), axis), b.entityHolder(), null));
        }
        return next;
    }

    /**
     * Returns the live list. Changes made through it alter what every restore method and every
     * slot pairing sees.
     */
    public List<CapturedBlock> getBlocks() { return blocks; }
    /**
     * Returns the internal vector itself, so mutating it moves every position this capture
     * computes.
     */
    public Vector3i getPivot() { return pivot; }

    /**
     * Temporarily puts the captured block's entity holder into the chunk its BlockStateInfo
     * refers to at (wx,wy,wz), runs {@code action}, then sets that position back to air.
     * Without a captured holder the action simply runs.
     */
    public static void withTemporaryHolder(World world, int wx, int wy, int wz,
                                            CapturedBlock captured, Runnable action) {
        // The action always runs exactly once. Without a captured holder nothing is set up or
        // cleared. If setup fails partway, the action still runs, and cleanup happens only when
        // setup reached its end.
        if (captured == null || captured.entityHolder() == null) { action.run(); return; }

        // Track what we temporarily set so the finally block can clean up.
        com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk bcc = null;
        int blockIndex = -1;
        com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk restoredChunk = null;
        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType restoredBt = null;
        try {
            com.hypixel.hytale.component.ComponentType<ChunkStore, com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo>
                bsiType = com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo.getComponentType();
            com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo bsi =
                captured.entityHolder().getComponent(bsiType);
            if (bsi != null) {
                // Read the chunk ref and block index the holder was captured with
                com.hypixel.hytale.component.Ref chunkRef = null;
                int origBlockIndex = -1;
                // The chunk ref and block index are read reflectively from BlockStateInfo: the
                // Ref-typed field and any int field whose name contains "index". If several fields
                // match, the last one seen wins.
                for (java.lang.reflect.Field f : bsi.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    if (f.getType().equals(com.hypixel.hytale.component.Ref.class))
                        chunkRef = (com.hypixel.hytale.component.Ref) f.get(bsi);
                    else if (f.getType() == int.class && f.getName().toLowerCase().contains("index"))
                        origBlockIndex = (int) f.get(bsi);
                }
                // Setup needs a valid chunk ref and a non-negative index. Otherwise nothing is
                // placed and the action runs against the world as it is.
                if (chunkRef != null && chunkRef.isValid() && origBlockIndex >= 0) {
                    @SuppressWarnings("unchecked")
                    com.hypixel.hytale.component.Ref<ChunkStore> typedRef =
                        (com.hypixel.hytale.component.Ref<ChunkStore>) chunkRef;
                    com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk origChunk =
                        world.getChunkStore().getStore().getComponent(typedRef,
                            com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk.getComponentType());
                    if (origChunk != null) {
                        // Make sure the BlockComponentChunk exists before writing the state.
                        blockIndex = origBlockIndex;
                        bcc = getOrEnsureBcc(world, origChunk, wx, wz, true);
                        if (bcc != null) {
                            int btIdx = com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType
                                .getAssetMap().getIndex(captured.blockTypeId());
                            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt =
                                btIdx != Integer.MIN_VALUE
                                    ? com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType
                                          .getAssetMap().getAsset(btIdx) : null;

                            // setState — registers the entity in the ChunkStore
                            if (bt != null) {
                                try {
                                    // setState failures are ignored. The rebind and bench
                                    // initialization below still run on the holder.
                                    origChunk.setState(wx, wy, wz, bt, captured.rotation(), captured.entityHolder());
                                } catch (Throwable ignored) {}
                            }

                            // Point the holder's BlockState components at this chunk and position.
                            rebindBlockStateComponents(captured.entityHolder(), origChunk, wx, wy, wz);

                            // Initialize bench configs so readers of the bench slots get a valid container.
                            initializeBenchConfigs(captured.entityHolder(), bt);

                            // These two are set only once setup is complete, and the finally block
                            // clears the position only when both are non-null.
                            restoredChunk = origChunk;
                            restoredBt = bt;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        try {
            // An exception from the action propagates to the caller after the finally block has
            // cleared the position.
            action.run();
        } finally {
            // Clear the temporarily placed block again.
            if (restoredChunk != null && restoredBt != null) {
                try {
                    com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType airBt =
                        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType.getAssetMap().getAsset(0);
                    // Cleanup writes air at (wx, wy, wz) regardless of what the action left there.
                    if (airBt != null) restoredChunk.setBlock(wx, wy, wz, 0, airBt, 0, 0, 262);
                } catch (Throwable ignored) {}
            }
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Shared setBlock + entity placement
    // ──────────────────────────────────────────────────────────────

    private static void placeBlockAndHolder(World world,
                                             CommandBuffer<ChunkStore> commandBuffer,
                                             int wx, int wy, int wz,
                                             String blockTypeId, int rotation,
                                             Holder<ChunkStore> savedHolder,
                                             boolean storageOnly) {
        // Places one block and, when a holder is given, prepares it and writes it as the block's
        // entity. Nothing is thrown: every failure is logged or swallowed. The steps run in a
        // fixed order: setBlock, a fresh BlockStateInfo, rebinding, holder resets, then setState,
        // so the holder is fully prepared when it is written.
        try {
            long chunkIdx = ChunkUtil.indexChunkFromBlock(wx, wz);
            WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
            if (chunk == null) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] chunk not in memory at (" + wx + "," + wz + ") — skipping place");
                return;
            }
            int idx = BlockType.getAssetMap().getIndex(blockTypeId);
            // Only an unknown ID aborts. Index 0, used as air elsewhere in this class, is
            // accepted, so an air ID places air.
            if (idx == Integer.MIN_VALUE) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] blockTypeId not found: " + blockTypeId);
                return;
            }
            BlockType bt = BlockType.getAssetMap().getAsset(idx);
            if (bt == null) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] bt null for: " + blockTypeId);
                return;
            }
            try {
                chunk.setBlock(wx, wy, wz, idx, bt, rotation, 0, 262);
            } catch (IllegalStateException setBlockEx) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                    "[BlockGroupCapture] setBlock threw (expected for entity blocks during tick): "
                    + setBlockEx.getMessage());
                // Fall back to a setBlockRaw method if the chunk class has one
                try {
                    // The first public method named setBlockRaw with at least four parameters is
                    // invoked with (x, y, z, index) only. Any failure here is ignored, and
                    // placement continues with the holder.
                    for (java.lang.reflect.Method m : chunk.getClass().getMethods()) {
                        if ("setBlockRaw".equals(m.getName()) && m.getParameterCount() >= 4) {
                            m.invoke(chunk, wx, wy, wz, idx); break;
                        }
                    }
                } catch (Throwable ignored2) {}
            }
            // moveToStorage always passes a null holder, so storage blocks end here and carry no
            // entity. Their entity data lives only in the storage grid.
            if (savedHolder == null) {
                // Blocks without a saved entity need nothing beyond setBlock.
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                    "[BlockGroupCapture] savedHolder null for " + blockTypeId + " — no entity to place");
                return;
            }

            int blockIndex = ChunkUtil.indexBlock(wx, wy, wz);

            com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                "[BlockGroupCapture] placing " + blockTypeId + " blockIndex=" + blockIndex);

            // Give the holder a fresh BlockStateInfo for this block index and chunk.
            try {
                com.hypixel.hytale.component.ComponentType<ChunkStore,
                    com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo>
                    bsiType = com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo.getComponentType();
                com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo bsi =
                    new com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo(blockIndex, chunk.getReference());
                // The holder gets a new BlockStateInfo for this block index and chunk, replacing
                // the index and chunk it was captured with.
                savedHolder.putComponent(bsiType, bsi);
            } catch (Throwable ignored) {}

            // Rebind all BlockState-extending components to the current chunk and coords
            // before the holder is registered.
            rebindBlockStateComponents(savedHolder, chunk, wx, wy, wz);

            // storageOnly placements skip the bench, container, position and window resets.
            if (!storageOnly) {
                // Initialize bench configs (input/fuel/output containers) on the holder.
                initializeBenchConfigs(savedHolder, bt);

                // Make sure processing benches have their combined item container built.
                ensureCombinedItemContainer(savedHolder);

                // Clear positionResolved (and the removed flag) so positions are resolved again.
                resetPositionResolved(savedHolder);

                // Drop stale ItemContainerBlock windows carried over in the holder.
                clearItemContainerWindows(savedHolder);
            }

            // Storage blocks get their state written immediately.
            if (storageOnly) {
                try {
                    chunk.setState(wx, wy, wz, bt, rotation, savedHolder);
                } catch (Throwable ignored) {}
            }

            // Other placements write their state inside a commandBuffer.run() callback.
            if (!storageOnly && commandBuffer != null) {
                // The deferred callback does three things in order:
                //   1. setState()          — writes the holder into the chunk
                //   2. Re-resolve liveRef  — chunk.getBlockComponentEntity() returns the live entity
                //   3. postRestoreSetupSlots + resolveBlockRefForSeat on the live entity
                Holder<ChunkStore> holderFinal = savedHolder;
                WorldChunk chunkFinal = chunk;
                int blockIndexFinal = blockIndex;
                World worldFinal = world;
                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType btFinal = bt;
                int wxFinal = wx, wyFinal = wy, wzFinal = wz;
                int rotationFinal = rotation;

                // With a null commandBuffer, a non-storage holder is prepared but never written by
                // this method.
                commandBuffer.run(store -> {
                    try {
                        chunkFinal.setState(wxFinal, wyFinal, wzFinal, btFinal, rotationFinal, holderFinal);
                        // The live entity is fetched from the chunk after setState. Bench setup
                        // and seat handling work on that ref, not on the holder.
                        Ref<ChunkStore> liveRef = chunkFinal.getBlockComponentEntity(wxFinal, wyFinal, wzFinal);
                        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType actualBt =
                            chunkFinal.getBlockType(wxFinal, wyFinal, wzFinal);
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] deferred setState ok blockIndex=" + blockIndexFinal
                            + " ref=" + liveRef
                            + " expectedType=" + blockTypeId
                            + " actualType=" + (actualBt != null ? actualBt.getId() : "null")
                            + " pos=(" + wxFinal + "," + wyFinal + "," + wzFinal + ")");

                        if (liveRef != null && liveRef.isValid()) {
                            postRestoreSetupSlots(store, liveRef, worldFinal, btFinal, wxFinal, wyFinal, wzFinal, rotationFinal, holderFinal);
                            // This must run last: for seats it removes the live entity that
                            // postRestoreSetupSlots has just worked on.
                            resolveBlockRefForSeat(store, holderFinal, liveRef, null, blockIndexFinal, wxFinal, wyFinal, wzFinal);
                        }
                    } catch (Throwable t) {
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                            "[BlockGroupCapture] deferred setState FAILED: " + t);
                    }
                });
            }
            chunk.markNeedsSaving();
        } catch (Throwable ex) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] placeBlockAndHolder threw: " + ex);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Reflection helpers
    // ──────────────────────────────────────────────────────────────

    /** Calls setPosition(chunk, pos) on every BlockState component of the holder. */
    private static void rebindBlockStateComponents(Holder<ChunkStore> holder, WorldChunk chunk,
                                                   int wx, int wy, int wz) {
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            // BlockState positions use the engine's own Vector3i, not the JOML one
            Class<?> mathV3i = Class.forName("com.hypixel.hytale.math.vector.Vector3i");
            Object pos = mathV3i.getConstructor(int.class, int.class, int.class).newInstance(wx, wy, wz);
            int max = arch.length();
            // Archetype indices run from getMinIndex up to length. Null slots and components that
            // cannot be read are skipped.
            for (int i = arch.getMinIndex(); i < max; i++) {
                ComponentType<ChunkStore, ? extends Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                Object comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null || !extendsBlockState(comp.getClass())) continue;
                try {
                    // Only a public setPosition(WorldChunk, engine Vector3i) is found. Components
                    // without it keep their old position silently.
                    Method m = comp.getClass().getMethod("setPosition", WorldChunk.class, mathV3i);
                    m.invoke(comp, chunk, pos);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Initializes every BlockState component of the holder: initialize(chunk, blockIndex) if
     * present, otherwise onAdd(chunk, pos), falling back to load(chunk, pos).
     */
    private static void initializeBlockStateComponents(Holder<ChunkStore> holder, WorldChunk chunk,
                                                       int wx, int wy, int wz) {
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            Class<?> mathV3i = Class.forName("com.hypixel.hytale.math.vector.Vector3i");
            Object pos = mathV3i.getConstructor(int.class, int.class, int.class).newInstance(wx, wy, wz);
            int blockIndex = ChunkUtil.indexBlock(wx, wy, wz);
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                ComponentType<ChunkStore, ? extends Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                Object comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null || !extendsBlockState(comp.getClass())) continue;
                try {
                    Method m = comp.getClass().getMethod("initialize", WorldChunk.class, int.class);
                    m.invoke(comp, chunk, blockIndex);
                } catch (NoSuchMethodException noInitialize) {
                    try {
                        Method m = comp.getClass().getMethod("onAdd", WorldChunk.class, mathV3i);
                        m.invoke(comp, chunk, pos);
                        continue;
                    } catch (NoSuchMethodException ignored) {
                    } catch (Throwable ignored) {}
                    try {
                        Method m = comp.getClass().getMethod("load", WorldChunk.class, mathV3i);
                        m.invoke(comp, chunk, pos);
                    } catch (Throwable ignored) {}
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /** Calls initializeBenchConfig(bt) on every component of the holder that has it. */
    private static void initializeBenchConfigs(Holder<ChunkStore> holder, BlockType bt) {
        // A null block type leaves the holder untouched, as happens in withTemporaryHolder when
        // the ID is not registered.
        if (bt == null) return;
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                ComponentType<ChunkStore, ? extends Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                Object comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null) continue;
                try {
                    // Components without a public initializeBenchConfig(BlockType) are skipped
                    // silently. A failing call is logged and the loop goes on.
                    Method m = comp.getClass().getMethod("initializeBenchConfig", BlockType.class);
                    m.invoke(comp, bt);
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] initializeBenchConfig failed on "
                        + comp.getClass().getSimpleName() + ": " + t);
                }
            }
        } catch (Throwable ignored) {}
    }

    // ──────────────────────────────────────────────────────────────
    // Item container / window cleanup
    // ──────────────────────────────────────────────────────────────

    /**
     * Ensures {@code ProcessingBenchBlock.combinedItemContainer} is populated.
     *
     * <p>Implementation: try {@code getItemContainer()} reflectively; if it returns
     * non-null we're done. Otherwise call a no-argument {@code setupSlots()} via reflection,
     * and if that does not help either, build a {@code CombinedItemContainer} from the
     * input/fuel/output container fields.
     */
    private static void ensureCombinedItemContainer(Holder<ChunkStore> holder) {
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                com.hypixel.hytale.component.ComponentType<ChunkStore,
                    ? extends com.hypixel.hytale.component.Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                com.hypixel.hytale.component.Component<ChunkStore> comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null) continue;

                // Only ProcessingBenchBlock components need combinedItemContainer.
                boolean isPbb = false;
                // Matched by simple class name anywhere in the superclass chain, so subclasses
                // count too.
                for (Class<?> c = comp.getClass(); c != null; c = c.getSuperclass()) {
                    if ("ProcessingBenchBlock".equals(c.getSimpleName())) { isPbb = true; break; }
                }
                if (!isPbb) continue;

                // Path 1: if getItemContainer() already returns non-null we're done.
                boolean built = false;
                try {
                    java.lang.reflect.Method getter = comp.getClass().getMethod("getItemContainer");
                    Object container = getter.invoke(comp);
                    if (container != null) built = true;
                } catch (Throwable ignored) {}
                if (built) continue;

                // Path 2: search for setupSlots() (any visibility, possibly declared on superclass)
                // and call it directly.
                for (Class<?> c = comp.getClass(); c != null && !built; c = c.getSuperclass()) {
                    for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                        if (!"setupSlots".equals(m.getName())) continue;
                        if (m.getParameterCount() != 0) continue;
                        try {
                            m.setAccessible(true);
                            m.invoke(comp);
                            // Re-check getItemContainer now
                            try {
                                java.lang.reflect.Method getter = comp.getClass().getMethod("getItemContainer");
                                Object container = getter.invoke(comp);
                                if (container != null) { built = true; }
                            } catch (Throwable ignored) {}
                        } catch (Throwable ignored) {}
                    }
                }
                if (built) continue;

                // Path 3: collect inputContainer/fuelContainer/outputContainer fields and pass
                // them to a CombinedItemContainer constructor.
                List<Object> parts = new ArrayList<>();
                java.lang.reflect.Field combinedField = null;
                // Fields are collected subclass first, in declaration order, and null containers
                // are left out. With all three set, the combined container gets three parts.
                for (Class<?> c = comp.getClass(); c != null; c = c.getSuperclass()) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        f.setAccessible(true);
                        String n = f.getName();
                        if ("inputContainer".equals(n) || "fuelContainer".equals(n) || "outputContainer".equals(n)) {
                            Object v = f.get(comp);
                            if (v != null) parts.add(v);
                        } else if ("combinedItemContainer".equals(n)) {
                            combinedField = f;
                        }
                    }
                }
                if (parts.isEmpty() || combinedField == null) continue;
                combinedField.setAccessible(true);
                if (combinedField.get(comp) != null) continue; // already set somehow

                // Use either an array constructor or one taking each part separately.
                Class<?> combinedClass = Class.forName("com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer");
                // The first constructor taking either a single array or exactly parts.size()
                // arguments is used. If none matches, the field stays null. A failure in this step
                // ends the whole method, so later components are not checked.
                for (java.lang.reflect.Constructor<?> ctor : combinedClass.getDeclaredConstructors()) {
                    ctor.setAccessible(true);
                    Class<?>[] params = ctor.getParameterTypes();
                    if (params.length == 1 && params[0].isArray()) {
                        Object arr = java.lang.reflect.Array.newInstance(params[0].getComponentType(), parts.size());
                        for (int pi = 0; pi < parts.size(); pi++) java.lang.reflect.Array.set(arr, pi, parts.get(pi));
                        Object combined = ctor.newInstance(arr);
                        combinedField.set(comp, combined);
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] ensureCombinedItemContainer: built from " + parts.size() + " parts");
                        break;
                    } else if (params.length == parts.size()) {
                        Object combined = ctor.newInstance(parts.toArray());
                        combinedField.set(comp, combined);
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] ensureCombinedItemContainer: built from " + parts.size() + " parts (varargs)");
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] ensureCombinedItemContainer threw: " + t);
        }
    }

    /**
     * Empties the {@code windows} map of the holder's first {@code ItemContainerBlock}
     * component via reflection.
     */
    private static void clearItemContainerWindows(Holder<ChunkStore> holder) {
        if (holder == null) return;
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                com.hypixel.hytale.component.ComponentType<ChunkStore, ? extends com.hypixel.hytale.component.Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                com.hypixel.hytale.component.Component<ChunkStore> comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null) continue;
                // Matched by exact simple class name, so a subclass of ItemContainerBlock is not
                // cleared.
                if (!"ItemContainerBlock".equals(comp.getClass().getSimpleName())) continue;
                try {
                    // getDeclaredField looks only at the component's own class, not its
                    // superclasses.
                    java.lang.reflect.Field f = comp.getClass().getDeclaredField("windows");
                    f.setAccessible(true);
                    java.util.Map<?, ?> windows = (java.util.Map<?, ?>) f.get(comp);
                    if (windows != null && !windows.isEmpty()) {
                        windows.clear();
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] cleared stale ItemContainerBlock.windows");
                    }
                } catch (NoSuchFieldException ignored) {
                } catch (Throwable t) {
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] clearItemContainerWindows threw: " + t);
                }
                return; // only the first ItemContainerBlock is handled
            }
        } catch (Throwable t) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] clearItemContainerWindows outer threw: " + t);
        }
    }

    /**
     * Calls {@code ProcessingBenchBlock.setupSlots(...)} (8 parameters) on a live entity,
     * restores its active flag if setupSlots cleared it, and copies the bench windows stored
     * in {@code storageHolder} into the live BenchBlock.
     *
     * <p>Called from the deferred {@code commandBuffer.run()} callback in placeBlockAndHolder.
     */
    private static void postRestoreSetupSlots(Store<ChunkStore> refStore,
                                               Ref<ChunkStore> liveRef,
                                               World world,
                                               com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt,
                                               int wx, int wy, int wz, int rotation,
                                               Holder<ChunkStore> storageHolder) {
        try {
            var pbbType = ProcessingBenchBlock.getComponentType();
            var bbType = BenchBlock.getComponentType();
            var bsiType = com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo.getComponentType();
            var pbb = refStore.getComponent(liveRef, pbbType);
            var bb = refStore.getComponent(liveRef, bbType);
            var bsi = refStore.getComponent(liveRef, bsiType);
            // The live entity needs both ProcessingBenchBlock and BenchBlock. bsi may be null and
            // is passed on as it is.
            if (pbb == null || bb == null) return;

            // Read before setupSlots so the active flag can be put back if setupSlots turns it
            // off.
            boolean wasActive = pbb.isActive();

            // Walk the class hierarchy to find setupSlots (may be inherited)
            for (Class<?> c = pbb.getClass(); c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    if (!"setupSlots".equals(m.getName())) continue;
                    if (m.getParameterCount() != 8) continue;
                    try {
                        m.setAccessible(true);
                        // Arguments follow the 8-parameter order: world, bench, state info, x, y,
                        // z, block type, rotation.
                        m.invoke(pbb, world, bb, bsi, wx, wy, wz, bt, rotation);
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] postRestoreSetupSlots ok, active=" + pbb.isActive());
                    } catch (Throwable t) {
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                            "[BlockGroupCapture] postRestoreSetupSlots setupSlots threw: " + t);
                    }
                    // This break leaves only the inner loop. Each class in the hierarchy that
                    // declares an 8-parameter setupSlots has its first such method invoked.
                    break;
                }
            }
            if (wasActive && !pbb.isActive()) {
                try {
                    pbb.setActive(true, bb, bsi);
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                        "[BlockGroupCapture] postRestoreSetupSlots: restored active=true");
                } catch (Throwable ignored) {}
            }

            // Transfer BenchWindows from the storage holder's BenchBlock to the live BenchBlock,
            // keeping any window the live block already has.
            if (storageHolder != null) {
                try {
                    var storageBb = storageHolder.getComponent(bbType);
                    if (storageBb != null) {
                        var storedWindows = storageBb.getWindows();
                        if (storedWindows != null && !storedWindows.isEmpty()) {
                            var liveWindows = bb.getWindows();
                            if (liveWindows != null) {
                                storedWindows.forEach((uuid, window) -> {
                                    // putIfAbsent keeps a window the live block already has under
                                    // the same UUID; only missing ones are added. The window
                                    // objects themselves are shared with the storage holder.
                                    liveWindows.putIfAbsent(uuid, window);
                                });
                                com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                                    "[BlockGroupCapture] postRestoreSetupSlots: transferred " +
                                    storedWindows.size() + " window(s) to live bb");
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] postRestoreSetupSlots threw: " + t);
        }
    }

    /** Walks up the class hierarchy and returns true if the class extends BlockState
     *  (checked by class name). */
    private static boolean extendsBlockState(Class<?> cls) {
        // Compared by fully qualified name. Only superclasses are walked; interfaces are not
        // checked.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if ("com.hypixel.hytale.server.core.universe.world.meta.BlockState".equals(c.getName())) return true;
        }
        return false;
    }

    /**
     * Fetches the BlockComponentChunk for the chunk containing (wx, wz), creating it
     * through ensureAndGetComponent when {@code ensure} is set. Returns null on failure.
     */
    private static com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk getOrEnsureBcc(
            World world, WorldChunk chunk, int wx, int wz, boolean ensure) {
        try {
            com.hypixel.hytale.server.core.universe.world.storage.ChunkStore cs = world.getChunkStore();
            if (cs == null) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] getOrEnsureBcc: ChunkStore null at (" + wx + "," + wz + ")");
                return null;
            }
            com.hypixel.hytale.component.Store<ChunkStore> store = cs.getStore();
            if (store == null) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] getOrEnsureBcc: Store null at (" + wx + "," + wz + ")");
                return null;
            }
            // The component is looked up on the ChunkStore's reference for the chunk column
            // containing (wx, wz).
            com.hypixel.hytale.component.Ref<ChunkStore> colRef =
                cs.getChunkReference(ChunkUtil.indexChunkFromBlock(wx, wz));
            if (colRef == null || !colRef.isValid()) {
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                    "[BlockGroupCapture] getOrEnsureBcc: colRef " + (colRef == null ? "null" : "invalid") + " at ("+wx+","+wz+")");
                return null;
            }
            var componentType = com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk.getComponentType();
            com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk bcc =
                store.getComponent(colRef, componentType);
            // With ensure false, a missing component yields null. With ensure true it is created.
            if (bcc == null && ensure) {
                try {
                    bcc = store.ensureAndGetComponent(colRef, componentType);
                } catch (Throwable ensureEx) {
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] getOrEnsureBcc: ensureAndGetComponent threw at ("+wx+","+wz+"): " + ensureEx);
                    return null;
                }
                if (bcc == null) {
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] getOrEnsureBcc: ensureAndGetComponent returned null at ("+wx+","+wz+")");
                    return bcc;
                }
            }
            return bcc;
        } catch (Throwable ex) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] getOrEnsureBcc: unexpected throw at ("+wx+","+wz+"): " + ex);
            return null;
        }
    }

    /**
     * For the first SeatState in the holder: sets its cached position, registers it in
     * SeatState.REGISTRY under "x,y,z", removes the live block entity from the ChunkStore
     * and clears the seat's blockRef.
     *
     * <p>Called from the deferred {@code commandBuffer.run()} in placeBlockAndHolder after
     * chunk.setState() has written the entity.
     */
    private static void resolveBlockRefForSeat(Store<ChunkStore> listenerStore,
                                                Holder<ChunkStore> holder,
                                                Ref<ChunkStore> newBlockRef,
                                                com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk bcc,
                                                int blockIndex,
                                                int wx, int wy, int wz) {
        if (holder == null || newBlockRef == null || !newBlockRef.isValid()) return;
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null) return;
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                com.hypixel.hytale.component.ComponentType<ChunkStore,
                    ? extends com.hypixel.hytale.component.Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                com.hypixel.hytale.component.Component<ChunkStore> comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                // Only the first SeatState in the holder is handled. Other components are left as
                // they are.
                if (!(comp instanceof SeatState seat)) continue;
                seat.cachedPosition = new Vector3i(wx, wy, wz);
                setFieldIfPresent(seat, "positionResolved", true);
                // The key is "x,y,z" with no spaces, for example "10,64,-3".
                // reregisterNetworkNodes uses the same format for component REGISTRY maps.
                String posKey = wx + "," + wy + "," + wz;
                SeatState.REGISTRY.put(posKey, seat);
                setFieldIfPresent(seat, "registeredInRegistry", true);
                // Remove the block entity from the ChunkStore to free its slot; the seat
                // stays reachable through SeatState.REGISTRY.
                try {
                    // If removal throws, the seat stays registered and blockRef is still cleared.
                    listenerStore.removeEntity(newBlockRef, RemoveReason.REMOVE);
                } catch (Throwable ignored) {}
                seat.blockRef = null;
                // Put again after removeEntity, so the registry ends up mapping posKey to this
                // seat whatever the removal did to the entry.
                SeatState.REGISTRY.put(posKey, seat);
                com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                    "[BlockGroupCapture] SeatState registered at " + posKey
                    + ", removed from ChunkStore to free BCC slot blockIndex=" + blockIndex);
                return; // one SeatState per holder
            }
        } catch (Throwable t) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] resolveBlockRefForSeat threw: " + t);
        }
    }

    /**
     * For every component in the holder's archetype: resets {@code removed}, calls
     * {@code invalidate()} if present, sets {@code cachedPosition} to origPos, and
     * re-registers the component in the fluid, heat and known object networks as well as
     * in its own static {@code REGISTRY} map, if it has one.
     */
    private static void reregisterNetworkNodes(Holder<ChunkStore> holder, Vector3i origPos) {
        // Receives the captured holder, so a block without one registers nothing. Everything is
        // keyed by origPos, the position the block came from, while the block itself sits in
        // storage.
        if (holder == null) return;
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                com.hypixel.hytale.component.ComponentType<ChunkStore,
                    ? extends com.hypixel.hytale.component.Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                com.hypixel.hytale.component.Component<ChunkStore> comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null) continue;

                // Reset removed flag
                setFieldIfPresent(comp, "removed", false);

                // Call invalidate() if the component has one
                try {
                    comp.getClass().getMethod("invalidate").invoke(comp);
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) {
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] invalidate failed on " + comp.getClass().getSimpleName() + ": " + t);
                }

                // ── Restore cachedPosition to the original world position ──
                setFieldIfPresent(comp, "cachedPosition", new Vector3i(origPos));
                // cachedPosition gets a fresh copy so components never share the origPos vector.
                setFieldIfPresent(comp, "positionResolved", true);

                // ── Allow network registration to run again ──
                setFieldIfPresent(comp, "registeredInNetwork", false);

                // ── Re-register with FluidNetwork (FluidCapable) ──
                if (comp instanceof FluidCapable fc) {
                    // A component implementing both FluidCapable and HeatCapable is registered in
                    // both networks.
                    FluidNetwork.register(origPos, fc);
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                        "[BlockGroupCapture] re-registered " + comp.getClass().getSimpleName()
                        + " in FluidNetwork at " + origPos);
                }

                // ── Re-register with HeatNetwork (HeatCapable) ──
                if (comp instanceof HeatCapable hc) {
                    HeatNetwork.register(origPos, hc);
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                        "[BlockGroupCapture] re-registered " + comp.getClass().getSimpleName()
                        + " in HeatNetwork at " + origPos);
                }

                // ── Re-register with known object networks via their static register(Vector3i, Object) ──
                for (Class<?> netClass : KNOWN_OBJECT_NETWORKS) {
                    try {
                        netClass.getMethod("register", Vector3i.class, Object.class)
                                .invoke(null, origPos, comp);
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] re-registered " + comp.getClass().getSimpleName()
                            + " in " + netClass.getSimpleName() + " at " + origPos);
                    } catch (NoSuchMethodException ignored) {
                    } catch (Throwable t) {
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                            "[BlockGroupCapture] object-network register failed " + netClass.getSimpleName() + ": " + t);
                    }
                }

                // ── Re-register in the component's own static REGISTRY map, keyed by "x,y,z" ──
                try {
                    // Only the component's own class is searched, and the map is used only if it
                    // is a ConcurrentHashMap; other map types are left alone.
                    java.lang.reflect.Field regField = comp.getClass().getDeclaredField("REGISTRY");
                    regField.setAccessible(true);
                    Object reg = regField.get(null); // static → null instance
                    if (reg instanceof java.util.concurrent.ConcurrentHashMap<?, ?> rawMap) {
                        @SuppressWarnings("unchecked")
                        java.util.concurrent.ConcurrentHashMap<String, Object> map =
                            (java.util.concurrent.ConcurrentHashMap<String, Object>) rawMap;
                        String key = origPos.x + "," + origPos.y + "," + origPos.z;
                        map.put(key, comp);
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atInfo().log(
                            "[BlockGroupCapture] re-registered " + comp.getClass().getSimpleName()
                            + " in own REGISTRY at " + origPos);
                    }
                } catch (NoSuchFieldException ignored) {
                    // Component has no static REGISTRY.
                } catch (Throwable t) {
                    com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                        "[BlockGroupCapture] REGISTRY re-register failed on " + comp.getClass().getSimpleName() + ": " + t);
                }
            }
        } catch (Throwable t) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] reregisterNetworkNodes threw: " + t);
        }
    }

    /** Sets {@code fieldName} to {@code value} if the field exists anywhere in the class hierarchy. */
    private static void setFieldIfPresent(Object comp, String fieldName, Object value) {
        // The most derived declaring class wins. A field of incompatible type, or any other
        // failure to set it, ends the search silently. Boxed values such as true are unboxed for
        // primitive fields.
        Class<?> c = comp.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(comp, value);
                return;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /**
     * Networks with a static {@code register(Vector3i, Object)} method that restored
     * components are re-registered in.
     */
    private static final Class<?>[] KNOWN_OBJECT_NETWORKS = {
            CrystallineFluxNetwork.class,
            GearNetwork.class,
    };

    /**
     * Sets {@code removed = false} and {@code positionResolved = false} on all components in
     * the holder's archetype, so their position is resolved again after placement.
     */
    private static void resetPositionResolved(Holder<ChunkStore> holder) {
        // During placement this runs before setState and sets positionResolved to false, the
        // opposite of reregisterNetworkNodes, so components resolve their position again once
        // placed.
        if (holder == null) return;
        try {
            Archetype<ChunkStore> arch = holder.getArchetype();
            if (arch == null || arch.isEmpty()) return;
            int max = arch.length();
            for (int i = arch.getMinIndex(); i < max; i++) {
                com.hypixel.hytale.component.ComponentType<ChunkStore,
                    ? extends com.hypixel.hytale.component.Component<ChunkStore>> ctype = arch.get(i);
                if (ctype == null) continue;
                com.hypixel.hytale.component.Component<ChunkStore> comp;
                try { comp = holder.getComponent(ctype); } catch (Throwable ignored) { continue; }
                if (comp == null) continue;
                // Reset 'removed' flag
                setFieldIfPresent(comp, "removed", false);
                Class<?> c = comp.getClass();
                // Only the first class in the chain that declares positionResolved is changed.
                while (c != null) {
                    try {
                        java.lang.reflect.Field f = c.getDeclaredField("positionResolved");
                        f.setAccessible(true);
                        f.set(comp, false);
                        break; // done for this component
                    } catch (NoSuchFieldException ignored) {
                        c = c.getSuperclass();
                    } catch (Throwable t) {
                        com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                            "[BlockGroupCapture] resetPositionResolved failed on " + comp.getClass().getSimpleName() + ": " + t);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            com.hypixel.hytale.logger.HytaleLogger.getLogger().atWarning().log(
                "[BlockGroupCapture] resetPositionResolved threw: " + t);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Math helpers
    // ──────────────────────────────────────────────────────────────

    /** 90° rotation of (dx, dy, dz) around axis: 0=X, 1=Y, 2=Z. */
    public static int[] rotate90(int dx, int dy, int dz, int axis) {
        return switch (axis) {
            // One quarter turn around X maps (dx, dy, dz) to (dx, dz, -dy). For example (0, 1, 0)
            // becomes (0, 0, -1), then (0, -1, 0), then (0, 0, 1), and the fourth turn returns to
            // (0, 1, 0).
            case 0  -> new int[]{ dx, dz, -dy };   // X
            // Around Y, (1, 0, 0) becomes (0, 0, -1) and (0, 0, 1) becomes (1, 0, 0). dy never
            // changes.
            case 1  -> new int[]{ dz, dy, -dx };   // Y
            // Any axis value other than 0 or 1 rotates around Z. For example (1, 0, 0) becomes (0,
            // 1, 0).
            default -> new int[]{ -dy, dx, dz };   // Z
        };
    }

    /**
     * Rotates an orientation index (0–5) around the given axis by one 90° step.
     * Each table entry i maps current index i → new index after one 90° rotation.
     */
    public static int rotateIndex(int rot, int axis) {
        // Values outside 0–5 cannot index the six-entry tables, so they pass through unrotated,
        // and a rotated capture keeps such a rotation as it was.
        if (rot < 0 || rot > 5) return rot; // out of range → leave as-is
        int[] table = switch (axis) {
            // Around X, indices 1 and 3 stay fixed and the rest cycle 0 → 4 → 2 → 5 → 0, so four
            // steps give back the starting index.
            case 0  -> new int[]{ 4, 1, 5, 3, 2, 0 };  // axis X
            // Around Y, indices 4 and 5 stay fixed and the rest cycle 0 → 3 → 2 → 1 → 0.
            case 1  -> new int[]{ 3, 0, 1, 2, 4, 5 };  // axis Y
            // Any other axis uses the Z table: 0 and 2 stay fixed and 1 → 5 → 3 → 4 → 1. Each
            // table is a permutation of 0–5, so rotations can be chained without leaving the
            // range.
            default -> new int[]{ 0, 5, 2, 4, 1, 3 };  // axis Z
        };
        return table[rot];
    }
}
