/*
 * Holds a copy of blocks taken from a nearby physics-active LinearActuatorState and writes them
 * back into the world on the next use. tick first resolves the crate's world position from its
 * BlockStateInfo, then puts the instance into REGISTRY once. Until the position is resolved,
 * interact returns false. interact toggles between two actions: with content it calls release, and
 * otherwise it picks the nearest entry of LinearActuatorState.PHYSICS_ACTIVE within CAPTURE_RADIUS
 * and calls captureFrom. Stored blocks and the pivot offset persist through CODEC as comma- and
 * semicolon-delimited strings.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Capture Crate block-state.
 *
 * Stores the blocks of a nearby active physics structure (captured from a
 * {@link LinearActuatorState}) and places them back into the world on the
 * next interaction.
 */
public class CaptureCrateState implements Component<ChunkStore>, TickableBlockState {

    /**
     * Static handle for this component type; nothing in this class assigns it.
     */
    public static ComponentType<ChunkStore, CaptureCrateState> COMPONENT_TYPE;
    /** Keyed by VectorCompat.posKey(position). */
    public static final ConcurrentHashMap<String, CaptureCrateState> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Maximum Chebyshev distance, in blocks, that findNearestPhysics accepts. An actuator exactly
     * 24 blocks away on one axis still qualifies, because the test is <=.
     */
    public static final int CAPTURE_RADIUS = 24;

    /**
     * Both keys are optional. StoredBlocks round-trips through formatStoredBlocks and
     * parseStoredBlocks. StoredPivotOffset is written with VectorCompat.posKey and read back with
     * parseOffset, which splits on commas into three integers. A null list or offset is written as
     * a null value for its key.
     */
    public static final BuilderCodec<CaptureCrateState> CODEC = BuilderCodec.builder(
            CaptureCrateState.class, CaptureCrateState::new)
            .append(new KeyedCodec<>("StoredBlocks", Codec.STRING, true),
                    (s, v) -> s.storedBlocks = parseStoredBlocks(v), s -> formatStoredBlocks(s.storedBlocks))
            .add()
            .append(new KeyedCodec<>("StoredPivotOffset", Codec.STRING, true),
                    (s, v) -> s.storedPivotOffset = parseOffset(v),
                    s -> s.storedPivotOffset == null ? null : VectorCompat.posKey(s.storedPivotOffset))
            .add()
            .build();

    /** A single captured block: offset from the pivot, block type id and rotation. */
    public record StoredEntry(int dx, int dy, int dz, String blockTypeId, int rotation) {}

    /** Captured blocks relative to the stored pivot, null = empty. */
    private List<StoredEntry> storedBlocks = null;
    /**
     * Vector from the crate to the actuator's pivot at capture time. release adds it back to the
     * crate's position to find where to rebuild, and clears it together with storedBlocks.
     */
    private Vector3i storedPivotOffset = null;

    public boolean hasContent() { return storedBlocks != null && !storedBlocks.isEmpty(); }

    /**
     * Stays (0,0,0) until resolvePosition succeeds. The REGISTRY key and all distance and
     * placement maths read it.
     */
    public Vector3i cachedPosition = new Vector3i();
    /**
     * Gates interact and registration. Only resolvePosition sets it, and clone does not copy it,
     * so a clone must tick before it can act.
     */
    private boolean positionResolved = false;
    /**
     * Makes REGISTRY.put run once per instance rather than on every tick.
     */
    private boolean registeredInRegistry = false;

    /**
     * Returns a state holding the same stored blocks and pivot offset; the resolved position and
     * the registry flag are not carried over.
     */
    @Override public CaptureCrateState clone() {
        CaptureCrateState c = new CaptureCrateState();
        // Copies the list and the vector so the clone and the original can change independently;
        // the StoredEntry records are immutable, so sharing them is fine.
        c.storedBlocks = storedBlocks == null ? null : new ArrayList<>(storedBlocks);
        c.storedPivotOffset = storedPivotOffset == null ? null : new Vector3i(storedPivotOffset);
        return c;
    }
    @Override public WorldChunk getChunk() { return null; }
    @Override public Vector3i getPosition() { return cachedPosition; }
    @Override public void invalidate() {}

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> cmd) {
        // resolvePosition can fail because BlockStateInfo is missing, fillWorldPos returns false,
        // or an exception is thrown. In that case the tick ends early and the lookup is retried on
        // the next tick.
        if (!positionResolved) {
            resolvePosition(store, archetypeChunk.getReferenceTo(index));
            if (!positionResolved) return;
        }
        // Registration waits for a resolved position because the key is derived from
        // cachedPosition; before resolution that would be (0,0,0).
        if (!registeredInRegistry) {
            String key = VectorCompat.posKey(cachedPosition);
            REGISTRY.put(key, this);
            registeredInRegistry = true;
            HytaleLogger.getLogger().atInfo().log("[CaptureCrate] registered at %s", cachedPosition);
        }
    }

    /**
     * Toggle entry-point. Either captures from the nearest active physics
     * structure within CAPTURE_RADIUS, or releases stored content back to the
     * world (if the crate is currently full).
     *
     * @return true if action was taken (capture or release)
     */
    public boolean interact(World world, CommandBuffer<ChunkStore> cmd) {
        // Without a resolved position, the search radius and the offsets would be measured from
        // (0,0,0), so the crate does nothing.
        if (!positionResolved) return false;

        // A full crate always releases, even with an actuator in range, so capturing again needs a
        // second interaction.
        if (hasContent()) {
            release(world, cmd);
            return true;
        }

        // Returns null when no physics-active actuator is within CAPTURE_RADIUS; nothing changes
        // and false is returned.
        LinearActuatorState target = findNearestPhysics();
        if (target == null) {
            HytaleLogger.getLogger().atInfo().log(
                    "[CaptureCrate] no active physics within %d blocks of %s",
                    CAPTURE_RADIUS, cachedPosition);
            return false;
        }
        captureFrom(world, cmd, target);
        return true;
    }

    /**
     * Take the LA's pendingCapture and store its blocks here as offsets from
     * the LA's physics pivot.
     */
    public void captureFrom(World world, CommandBuffer<ChunkStore> cmd, LinearActuatorState la) {
        // Both the blocks and the pivot they are relative to are needed. If either is missing, the
        // crate stays empty and pendingPhysicsOff is not set, yet interact still returns true.
        if (la.pendingCapture == null || la.physPivot == null) {
            HytaleLogger.getLogger().atWarning().log(
                    "[CaptureCrate] LA at %s has no pendingCapture", la.cachedPosition);
            return;
        }

        // Snapshot — la.pendingCapture itself is left untouched.
        List<BlockGroupCapture.CapturedBlock> blocks = new ArrayList<>(la.pendingCapture.getBlocks());
        // Copied so that later changes to la.physPivot cannot alter the offset computed below.
        Vector3i pivot = new Vector3i(la.physPivot);
        // Example: a crate at (10,64,10) and a pivot at (14,66,8) give an offset of (4,2,-2).
        // release rebuilds around crate plus offset, which is the original pivot if the crate has
        // not moved.
        storedPivotOffset = new Vector3i(pivot.x - cachedPosition.x,
                                         pivot.y - cachedPosition.y,
                                         pivot.z - cachedPosition.z);

        // Replaces any previous content. Each captured block keeps its dx, dy and dz relative to
        // the pivot, plus its type id and rotation.
        storedBlocks = new ArrayList<>(blocks.size());
        for (BlockGroupCapture.CapturedBlock b : blocks) {
            storedBlocks.add(new StoredEntry(b.dx(), b.dy(), b.dz(), b.blockTypeId(), b.rotation()));
        }

        // Ask the LA to turn its physics off.
        la.pendingPhysicsOff = true;

        HytaleLogger.getLogger().atInfo().log(
                "[CaptureCrate] captured %d blocks from LA at %s → crate at %s",
                storedBlocks.size(), la.cachedPosition, cachedPosition);
    }

    /**
     * Place stored blocks back in the world around the stored pivot, taken
     * relative to the crate's position. Wipes storage afterwards.
     */
    public void release(World world, CommandBuffer<ChunkStore> cmd) {
        if (!hasContent()) return;
        // Reverses the capture offset. With the crate at (10,64,10) and offset (4,2,-2), the
        // origin is (14,66,8), and an entry with dx=1, dy=0, dz=-1 lands at (15,66,7).
        int originX = cachedPosition.x + storedPivotOffset.x;
        int originY = cachedPosition.y + storedPivotOffset.y;
        int originZ = cachedPosition.z + storedPivotOffset.z;

        int placed = 0;
        // Each entry is placed on its own. A missing chunk, an unknown type id or a thrown
        // exception skips only that block, and placed counts only the blocks that succeed.
        for (StoredEntry e : storedBlocks) {
            int wx = originX + e.dx();
            int wy = originY + e.dy();
            int wz = originZ + e.dz();
            try {
                // The chunk index comes from the block's x and z alone, since a chunk covers the
                // full height.
                WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
                if (chunk == null) continue;
                int idx = BlockType.getAssetMap().getIndex(e.blockTypeId());
                if (idx == Integer.MIN_VALUE || idx == 0) continue; // Empty or invalid
                BlockType bt = BlockType.getAssetMap().getAsset(idx);
                if (bt == null) continue;
                chunk.setBlock(wx, wy, wz, idx, bt, e.rotation(), 0, 262);
                placed++;
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log(
                        "[CaptureCrate] failed to place %s at (%d,%d,%d): %s",
                        e.blockTypeId(), wx, wy, wz, t);
            }
        }
        HytaleLogger.getLogger().atInfo().log(
                "[CaptureCrate] released %d/%d blocks at pivot (%d,%d,%d)",
                placed, storedBlocks.size(), originX, originY, originZ);
        // Storage is emptied whatever the placed count, so blocks skipped above are not kept in
        // the crate.
        storedBlocks = null;
        storedPivotOffset = null;
    }

    /** Pick nearest active LA within CAPTURE_RADIUS using Chebyshev distance. */
    private LinearActuatorState findNearestPhysics() {
        LinearActuatorState best = null;
        int bestDist = Integer.MAX_VALUE;
        // Checks every physics-active actuator. Because of the strict <, the first one iterated
        // wins among equal distances.
        for (LinearActuatorState la : LinearActuatorState.PHYSICS_ACTIVE.values()) {
            int dx = Math.abs(la.cachedPosition.x - cachedPosition.x);
            int dy = Math.abs(la.cachedPosition.y - cachedPosition.y);
            int dz = Math.abs(la.cachedPosition.z - cachedPosition.z);
            // Example: an actuator offset by (3,-10,5) has a distance of 10, which is inside the
            // 24-block radius.
            int dist = Math.max(dx, Math.max(dy, dz));
            if (dist <= CAPTURE_RADIUS && dist < bestDist) {
                bestDist = dist;
                best = la;
            }
        }
        return best;
    }

    /** Format is "dx,dy,dz,blockTypeId,rotation;..."; an empty crate gives null. */
    private static String formatStoredBlocks(List<StoredEntry> blocks) {
        // Entries are joined with ';' and fields with ','. For example, two entries give
        // "0,1,0,A,0;1,1,0,B,2".
        if (blocks == null) return null;
        StringBuilder sb = new StringBuilder();
        for (StoredEntry e : blocks) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.dx()).append(',').append(e.dy()).append(',').append(e.dz()).append(',')
              .append(e.blockTypeId()).append(',').append(e.rotation());
        }
        return sb.toString();
    }

    private static List<StoredEntry> parseStoredBlocks(String s) {
        List<StoredEntry> blocks = new ArrayList<>();
        // A segment with anything other than five comma-separated fields is dropped without
        // notice. A non-numeric number field throws NumberFormatException out to the codec.
        for (String part : s.split(";")) {
            String[] f = part.split(",");
            if (f.length == 5) blocks.add(new StoredEntry(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                    Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4])));
        }
        return blocks;
    }

    /** Format is "x,y,z". */
    private static Vector3i parseOffset(String s) {
        // Fewer than three fields throws ArrayIndexOutOfBoundsException; extra fields are ignored.
        String[] f = s.split(",");
        return new Vector3i(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
    }

    private void resolvePosition(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        try {
            ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType =
                    BlockModule.BlockStateInfo.getComponentType();
            BlockModule.BlockStateInfo bsi = store.getComponent(myRef, bsiType);
            // Without a BlockStateInfo the position cannot be found yet. positionResolved stays
            // false, so tick tries again.
            if (bsi == null) return;
            Vector3i pos = new Vector3i();
            // Fills a fresh vector and assigns it only on success, so a failed call leaves
            // cachedPosition and the flag unchanged.
            if (bsi.fillWorldPos(store, pos)) {
                cachedPosition = pos;
                positionResolved = true;
            }
        } catch (Throwable t) { /* swallow */ }
    }
}
