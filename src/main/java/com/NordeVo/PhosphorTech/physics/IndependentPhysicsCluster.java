package com.NordeVo.PhosphorTech.physics;

import com.NordeVo.PhosphorTech.blocks.CompatEntitySpawn;
import com.NordeVo.PhosphorTech.rotary.PlatformRiderSystem;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Simulates a set of loose blocks as separate bodies on the voxel grid. Each block has its own
 * velocity, spin and orientation, collides with terrain and with the cluster's other blocks, and
 * sleeps once at rest. Blocks near players are drawn as entities and get collision placeholders in
 * terrain.
 */
public final class IndependentPhysicsCluster {
    public static final AtomicInteger ID_SEQ = new AtomicInteger();
    public static final ConcurrentHashMap<Integer, IndependentPhysicsCluster> ACTIVE = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, Long> COLLISION_REGISTRY = new ConcurrentHashMap<>();
    private static final String PLACEHOLDER_ID = "RotaryPivotPlaceholder";
    // Packed key layout: X 21 bits @ offset 31, Y 10 bits @ offset 21, Z 21 bits @ offset 0.

    public final int id;
    final double[] wx, wy, wz;
    private final float[] bvx, bvy, bvz;
    private final float[] angX, angY, angZ;   // smooth local-space angular velocity (accumulated by torques)
    private final Quaternionf[] blockRot;        // smooth per-block orientation
    private final Vector3f euler = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final Quaternionf rotScratch = new Quaternionf();
    private static final Vector3f WORLD_DOWN = new Vector3f(0f, -1f, 0f);
    private final int[] prevGridX, prevGridY, prevGridZ;
    private final boolean[] sleeping;
    private final int[] sleepTicks;
    private final boolean[] rotSnapped;  // true = blockRot[i] has snapped upright; skip both quaternion + euler update
    private final OccMap occ, sleepOcc;

    // Per-block cached chunk handle and the grid column it was fetched for
    private final WorldChunk[] blockChunks;
    private final int[] chunkGX, chunkGZ;
    // Per-tick open-addressing chunk cache keyed by chunk column.
    private static final int CMAP_CAP  = 256;
    private static final int CMAP_MASK = 255;
    private static final long CMAP_EMPTY = Long.MIN_VALUE;
    private final long[]      cMapKeys = new long[CMAP_CAP];
    private final WorldChunk[] cMapVals = new WorldChunk[CMAP_CAP];

    // Euler angles (float per-axis) — updated from blockRot whenever angular velocity runs, or when snapped upright
    private final float[] eulerX, eulerY, eulerZ;

    // ── Ref-based rendering ────────────────────────────────────────────────────
    private volatile int nextSpawnIdx = 0;               // written by physics, read by render ticker
    private final Ref<EntityStore>[] refs;
    private final int[] visualTick;
    private int gameSpawnedIdx = 0;                       // highest spawned index — GAME THREAD ONLY

    // ── Player collision registry (pivot-style) ─────────────────────────────
    // Placeholder terrain blocks at each block's position so the engine handles collision.
    // COLLISION_REGISTRY maps pack(gx, gy, gz) → (id << 20) | blockIndex.
    private final int[] colX, colY, colZ;  // last placed grid pos per block (Integer.MIN_VALUE = not placed)

    // ── Render interpolation ────────────────────────────────────────────────
    // Entities are interpolated toward their game state each render frame via
    // CompatEntitySpawn.updateEntityTransform.
    private final float[] visX, visY, visZ;          // current interpolated render position
    private final Quaternionf[] visQuat;              // current interpolated render rotation
    private final Quaternionf   targetQuat = new Quaternionf();
    private final Vector3f      visEuler   = new Vector3f();
    private static final float LERP_POS = 0.40f;   // fraction closed per render frame
    private static final float LERP_ROT = 0.35f;   // quaternion slerp fraction per frame

    private volatile boolean destroyed = false;

    private final World world;
    private final String blockId;
    private final int spawnsPerTick;
    private final boolean angularImpulse;

    /** Impulses delivered from another cluster's thread. They are queued here and
     *  applied at the start of this cluster's own physics tick, because {@link #tryWake}
     *  mutates {@code sleepOcc} ({@code OccMap}, not thread-safe). */
    private final ConcurrentLinkedQueue<float[]> pendingImpulses = new ConcurrentLinkedQueue<>();

    /** Refs of blocks despawned for being out of range; cleared again on destroy.
     *  Game thread only (tick + destroy). */
    private final ArrayList<Ref<EntityStore>> pendingRemovals = new ArrayList<>();

    private static final float GRAVITY           = 0.050f;
    private static final float BUOYANCY          = 0.060000002f;
    private static final float LINEAR_DRAG      = 0.97f;
    private static final float WATER_DRAG      = 0.78f;
    private static final float WATER_ANG_DRAG  = 0.65f;
    private static final float ANGULAR_DAMP    = 0.88f;
    private static final float BOUNCE          = 0.18f;
    private static final float GROUND_FRICTION  = 0.82f;
    private static final float BOUNCE_MIN_VEL   = 0.28f;
    private static final float COLLISION_SPIN   = 0.25f;
    private static final float ANG_SPAWN        = 0.40f;
    private static final float SETTLE_TORQUE    = 0.5f;
    private static final float ROLL_COUPLING    = 0.25f;
    private static final float WAKE_ANG_XFER    = 0.35f; // waker source angular velocity → sleeping block via horizontal collision
    private static final float LATERAL_IMPACT   = 0.15f; // vertical landing splashes sideways force to horizontal neighbors
    private static final double RENDER_DIST_SQ  = 48.0 * 48.0;
    private static final float SURFACE_FRICTION = 0.88f;

    private static final float SLEEP_LIN        = 0.05f;
    private static final float SLEEP_ANG        = 0.005f;
    private static final float WAKE_THRESHOLD   = 0.10f;
    private static final float WAKE_TORQ       = 0.03f;
    private static final float ANG_REST         = 0.001f;
    private static final float SNAP_COS         = 0.9994f;
    private static final int   SLEEP_TICKS      = 5;
    private static final int   VIS_MAX          = 6;

    private static final int SUPPORT_CHAIN_LIMIT = 16;

    public IndependentPhysicsCluster(
            World world,
            String blockId,
            int spawnsPerTick,
            double[] wx, double[] wy, double[] wz,
            double[] initialVx, double[] initialVy, double[] initialVz,
            boolean angularImpulse) {

        this.world          = world;
        this.blockId        = blockId;
        // At least one block joins the simulation per step, so spawning always finishes. Example:
        // 10 blocks at 3 per step join over four steps, ending at 3, 6, 9 and 10.
        this.spawnsPerTick  = Math.max(1, spawnsPerTick);
        this.angularImpulse = angularImpulse;
        this.id             = ID_SEQ.getAndIncrement();

        // The position arrays are kept, not copied, so the simulation writes new positions into
        // the caller's arrays. wy, wz and the initial velocity arrays must be at least wx.length
        // long.
        this.wx = wx; this.wy = wy; this.wz = wz;
        int n = wx.length;

        // Seed velocities cast to float.
        this.bvx = new float[n];
        this.bvy = new float[n];
        this.bvz = new float[n];
        for (int i = 0; i < n; i++) { bvx[i] = (float) initialVx[i]; bvy[i] = (float) initialVy[i]; bvz[i] = (float) initialVz[i]; }

        this.angX = new float[n]; this.angY = new float[n]; this.angZ = new float[n];
        this.blockRot = new Quaternionf[n];

        this.prevGridX = new int[n];
        this.prevGridY = new int[n];
        this.prevGridZ = new int[n];
        this.sleeping  = new boolean[n];
        this.sleepTicks = new int[n];
        this.rotSnapped  = new boolean[n];
        this.blockChunks = new WorldChunk[n];
        this.chunkGX = new int[n];
        this.chunkGZ = new int[n];
        Arrays.fill(chunkGX, Integer.MIN_VALUE);
        Arrays.fill(chunkGZ, Integer.MIN_VALUE);
        Arrays.fill(cMapKeys, CMAP_EMPTY);
        this.eulerX = new float[n]; this.eulerY = new float[n]; this.eulerZ = new float[n];

        // ~2x capacity → load ≤50%. Long-keyed cluster occupancy maps.
        int cap = Integer.highestOneBit(Math.max(n * 2, 4)) << 1;
        // cap is a power of two above 2n, as the OccMap mask needs: n = 5 gives 16, and n = 8
        // gives 32. With no more keys than blocks, each table is under half full, so every probe
        // loop reaches an empty slot.
        this.occ = new OccMap(cap);
        this.sleepOcc = new OccMap(cap);

        // Ref-based rendering
        this.refs       = new Ref[n];
        this.visualTick = new int[n];
        // Player collision registry
        this.colX = new int[n]; this.colY = new int[n]; this.colZ = new int[n];
        Arrays.fill(colX, Integer.MIN_VALUE);  // Integer.MIN_VALUE = not yet placed
        this.visX = new float[n]; this.visY = new float[n]; this.visZ = new float[n];
        this.visQuat = new Quaternionf[n];
        for (int i = 0; i < n; i++) { blockRot[i] = new Quaternionf(); visQuat[i] = new Quaternionf(); }
    }

    // ── Physics tick ──────────────────────────────────────────────────────────

    public void stepPhysics() {
        if (destroyed) return;

        // Apply any cross-chain impulses queued from another cluster's thread
        // since last tick — safe now, we are this cluster's only writer/sleeper
        // mutator for the current physics step.
        drainCrossImpulses();

        // Indices from nextSpawnIdx up to end join this step; later indices are neither moved nor
        // rendered yet.
        int end = Math.min(nextSpawnIdx + spawnsPerTick, wx.length);

        for (int i = nextSpawnIdx; i < end; i++) {
            prevGridX[i] = gridX(wx[i]); prevGridY[i] = gridY(wy[i]); prevGridZ[i] = gridZ(wz[i]);
            if (angularImpulse) {
                angX[i] = (float)((Math.random() - 0.5) * ANG_SPAWN);
                angY[i] = (float)((Math.random() - 0.5) * ANG_SPAWN);
                angZ[i] = (float)((Math.random() - 0.5) * ANG_SPAWN);
            }
        }

        // Awake occupancy is rebuilt every step from the blocks that have joined, while sleepers
        // stay in sleepOcc across steps.
        occ.clear();
        for (int i = 0; i < end; i++) {
            if (!sleeping[i]) occ.put(pack(prevGridX[i], prevGridY[i], prevGridZ[i]), i);
        }

        for (int i = 0; i < end; i++) {
            if (sleeping[i]) continue;
            final WorldChunk chunk = blockChunks[i];

            bvy[i] -= GRAVITY;
            // Liquid is tested at the cell held at the start of the step, using the chunk cached
            // by tick. A null chunk means no liquid.
            if (isLiquidChunk(chunk, prevGridX[i], prevGridY[i], prevGridZ[i])) {
                bvy[i]   += BUOYANCY;
                bvx[i]   *= WATER_DRAG; bvy[i] *= WATER_DRAG; bvz[i] *= WATER_DRAG;
                angX[i] *= WATER_ANG_DRAG; angY[i] *= WATER_ANG_DRAG; angZ[i] *= WATER_ANG_DRAG;
            } else {
                bvx[i] *= LINEAR_DRAG; bvy[i] *= LINEAR_DRAG; bvz[i] *= LINEAR_DRAG;
            }
            // Angular damping also applies in liquid, so spin there shrinks by 0.65 × 0.88 ≈ 0.57
            // per step.
            angX[i] *= ANGULAR_DAMP; angY[i] *= ANGULAR_DAMP; angZ[i] *= ANGULAR_DAMP;

            // Integrate rotation until the block has snapped upright.
            if (!rotSnapped[i]) {
                blockRot[i].rotateLocalX(angX[i]).rotateLocalY(angY[i]).rotateLocalZ(angZ[i]).normalize();

                // ── Surface conformance: torque the nearest face toward world-down ─────
                rotScratch.set(blockRot[i]).conjugate().transform(scratch.set(0f, -1f, 0f));
                // scratch now holds world-down in block-local space, since the conjugate of a unit
                // quaternion is its inverse. Its largest component picks the local face normal
                // closest to down, and that normal is then turned back into world space.
                float ax = Math.abs(scratch.x), ay = Math.abs(scratch.y), az = Math.abs(scratch.z);
                if (ax >= ay && ax >= az) scratch.set(scratch.x > 0 ? 1f : -1f, 0f, 0f);
                else if (ay >= az)        scratch.set(0f, scratch.y > 0 ? 1f : -1f, 0f);
                else                      scratch.set(0f, 0f, scratch.z > 0 ? 1f : -1f);
                blockRot[i].transform(scratch);
                // Only X and Z spin receive settle torque.
                angX[i] += scratch.z * GRAVITY * SETTLE_TORQUE;
                angZ[i] -= scratch.x * GRAVITY * SETTLE_TORQUE;

                // Rolling turns spin into sideways motion only while vertical speed is below 0.125
                // per step.
                if (Math.abs(bvy[i]) < GRAVITY * 2.5f) {
                    bvx[i] += angZ[i] * ROLL_COUPLING;
                    bvz[i] -= angX[i] * ROLL_COUPLING;
                }

                // Snap once spin has almost stopped and the down face is within about 2 degrees of
                // world-down (acos 0.9994). The snap aligns the face exactly with down and freezes
                // rotation until tryWake clears rotSnapped.
                if (Math.abs(angX[i]) + Math.abs(angY[i]) + Math.abs(angZ[i]) < ANG_REST
                        && -scratch.y > SNAP_COS) {
                    angX[i] = 0f; angY[i] = 0f; angZ[i] = 0f;
                    rotScratch.rotationTo(scratch, WORLD_DOWN).mul(blockRot[i], blockRot[i]);

                    // Populate euler from the snapped quaternion so eulerX/Y/Z stay valid.
                    blockRot[i].getEulerAnglesXYZ(euler);
                    eulerX[i] = euler.x; eulerY[i] = euler.y; eulerZ[i] = euler.z;

                    rotSnapped[i] = true;
                }
            }

            double nx = wx[i] + bvx[i], ny = wy[i] + bvy[i], nz = wz[i] + bvz[i];

            // The cached chunk is only used for vertical terrain checks while the block
            // stays in its current X/Z grid column; otherwise they are skipped this step.
            final int movCX = gridX(nx), movCZ = gridZ(nz);
            final WorldChunk movChunk = (movCX == prevGridX[i] && movCZ == prevGridZ[i]) ? chunk : null;

            // ── Diagonal clip prevention ──────────────────────────────────────────
            // At full velocity, cx/cz AND cy all change in one step.
            // Force-resolve Y first, then X, then Z against the move-end column.
            // This keeps resolution sequential so no axis sees a diagonal-only cell.
            if (movChunk == null && chunk != null) {
                // Moved to another column — hold height for this step
                ny = wy[i];
                // The height is held only when the source chunk is loaded; with a null chunk the
                // fall continues across columns.
                bvy[i] = 0f;
            }

            if (bvy[i] < 0f) {
                // The scan runs from the cell just below the current one down to one below the
                // cell where the move ends. Example: prevGridY 10 and ny 9.3 scan cells 9, 8 and
                // 7; the first hit wins.
                int topScan = prevGridY[i] - 1;
                int bottomScan = (int) Math.floor(ny - 0.5) - 1;
                for (int checkY = topScan; checkY >= bottomScan; checkY--) {
                    long k = pack(movCX, checkY, movCZ);
                    int jIdx = occ.get(k);
                    int sjIdx = sleepOcc.get(k);
                    // An awake block below counts only if it falls more slowly than this one and
                    // its centre is not below the scanned cell's centre. Otherwise it is moving
                    // away and is ignored.
                    if (jIdx != -1 && bvy[i] >= bvy[jIdx]) jIdx = -1;
                    if (jIdx != -1 && wy[jIdx] < checkY + 0.5) jIdx = -1;
                    if (sjIdx != -1 && wy[sjIdx] < checkY + 0.5) sjIdx = -1;
                    if (jIdx != -1 || sjIdx != -1 || isSolidChunk(movChunk, movCX, checkY, movCZ)) {
                        float oldVy = bvy[i], imp = Math.abs(oldVy), oldVx = bvx[i], oldVz = bvz[i];
                        // The block's centre rests in the cell above the hit.
                        ny = checkY + 1.5;
                        if (jIdx != -1) {
                            float relVy = Math.abs(bvy[i] - bvy[jIdx]);
                            // Slow contacts share one averaged velocity. Faster ones mix with
                            // BOUNCE and keep the sum: vi = -0.5 and vj = 0 become -0.205 and
                            // -0.295.
                            if (relVy < BOUNCE_MIN_VEL) {
                                float avg = (bvy[i] + bvy[jIdx]) * 0.5f;
                                bvy[i] = avg; bvy[jIdx] = avg;
                            } else {
                                float vi = bvy[i], vj = bvy[jIdx];
                                bvy[i] = (vi * (1f - BOUNCE) + vj * (1f + BOUNCE)) * 0.5f;
                                bvy[jIdx] = (vi * (1f + BOUNCE) + vj * (1f - BOUNCE)) * 0.5f;
                            }
                        } else {
                            // On terrain or a sleeper, impacts under 0.28 stop dead and faster
                            // ones rebound at 18 %, so -0.5 becomes 0.09. A sleeper is woken only
                            // by an impact above WAKE_THRESHOLD.
                            bvy[i] = imp < BOUNCE_MIN_VEL ? 0f : -oldVy * BOUNCE;
                            bvx[i] *= GROUND_FRICTION; bvz[i] *= GROUND_FRICTION;
                            if (sjIdx != -1 && imp > WAKE_THRESHOLD) tryWake(sjIdx, 0f, oldVy, 0f, angX[i], angY[i], angZ[i]);
                        }
                        if (imp >= BOUNCE_MIN_VEL) {
                            float spinScale = imp * COLLISION_SPIN;
                            float relVx = jIdx != -1 ? oldVx - bvx[jIdx] : oldVx;
                            float relVz = jIdx != -1 ? oldVz - bvz[jIdx] : oldVz;
                            angX[i] += 0.5f * relVz * spinScale;
                            angZ[i] -= 0.5f * relVx * spinScale;
                            if (jIdx != -1) {
                                angX[jIdx] -= 0.5f * relVz * spinScale;
                                angZ[jIdx] += 0.5f * relVx * spinScale;
                            }
                        }
                        // Landing pushes awake neighbours on the landing level sideways by 15 % of
                        // the impact, away from the landing cell. A sleeping neighbour wakes only
                        // if that push reaches WAKE_THRESHOLD, which needs an impact of about 0.67
                        // or more.
                        int lgy = checkY + 1;
                        float lat = imp * LATERAL_IMPACT;
                        int ln;
                        ln = occ.get(pack(movCX + 1, lgy, movCZ)); if (ln != -1) bvx[ln] += lat; else { ln = sleepOcc.get(pack(movCX + 1, lgy, movCZ)); if (ln != -1) tryWake(ln, lat, 0f, 0f, 0f, 0f, 0f); }
                        ln = occ.get(pack(movCX - 1, lgy, movCZ)); if (ln != -1) bvx[ln] -= lat; else { ln = sleepOcc.get(pack(movCX - 1, lgy, movCZ)); if (ln != -1) tryWake(ln, -lat, 0f, 0f, 0f, 0f, 0f); }
                        ln = occ.get(pack(movCX, lgy, movCZ + 1)); if (ln != -1) bvz[ln] += lat; else { ln = sleepOcc.get(pack(movCX, lgy, movCZ + 1)); if (ln != -1) tryWake(ln, 0f, 0f, lat, 0f, 0f, 0f); }
                        ln = occ.get(pack(movCX, lgy, movCZ - 1)); if (ln != -1) bvz[ln] -= lat; else { ln = sleepOcc.get(pack(movCX, lgy, movCZ - 1)); if (ln != -1) tryWake(ln, 0f, 0f, -lat, 0f, 0f, 0f); }
                        break;
                    }
                }
            }
            // ── Ceiling hit (blocks only) ─────────────────────────────────────
            if (bvy[i] > 0f) {
                // A ceiling is checked only once ny's fraction reaches 0.5, meaning the block's
                // top half has entered the next cell. The block is then placed just under that
                // cell.
                int ceilCell = (int) Math.floor(ny + 0.5);
                if (ceilCell > gridY(ny) && isSolidChunk(movChunk, movCX, ceilCell, movCZ)) {
                    float imp = Math.abs(bvy[i]);
                    ny = ceilCell - 0.5;
                    bvy[i] = imp < BOUNCE_MIN_VEL ? 0f : -bvy[i] * BOUNCE;
                    if (imp >= BOUNCE_MIN_VEL) {
                        float spinScale = imp * COLLISION_SPIN;
                        angX[i] -= 0.5f * bvz[i] * spinScale;
                        angZ[i] += 0.5f * bvx[i] * spinScale;
                    }
                }
            }
            // ── X axis sweep ──────────────────────────────────────────────────
            int newCX = gridX(nx);
            // Every cell crossed on X is checked, and the first blocker cancels the whole X move
            // for this step. Terrain here is read from the chunk of the starting column.
            if (newCX != prevGridX[i]) {
                final int cy = gridY(ny), cz = gridZ(nz);
                final int stepX = (newCX > prevGridX[i]) ? 1 : -1;
                for (int cx = prevGridX[i] + stepX; stepX > 0 ? cx <= newCX : cx >= newCX; cx += stepX) {
                    long key = pack(cx, cy, cz);
                    int jIdx = occ.get(key);
                    int sjIdx = sleepOcc.get(key);
                    if (jIdx != -1 || sjIdx != -1 || isSolidChunk(chunk, cx, cy, cz)) {
                        float imp = Math.abs(bvx[i]);
                        if (jIdx != -1) {
                            float relVx = Math.abs(bvx[i] - bvx[jIdx]);
                            if (relVx < BOUNCE_MIN_VEL) {
                                float avg = (bvx[i] + bvx[jIdx]) * 0.5f;
                                bvx[i] = avg; bvx[jIdx] = avg;
                            } else {
                                float vi = bvx[i], vj = bvx[jIdx];
                                bvx[i] = (vi * (1f - BOUNCE) + vj * (1f + BOUNCE)) * 0.5f;
                                bvx[jIdx] = (vi * (1f + BOUNCE) + vj * (1f - BOUNCE)) * 0.5f;
                            }
                        } else {
                            if (imp > WAKE_THRESHOLD && sjIdx != -1) tryWake(sjIdx, bvx[i], 0f, 0f, angX[i], angY[i], angZ[i]);
                            bvx[i] = imp < BOUNCE_MIN_VEL ? 0f : -bvx[i] * BOUNCE;
                        }
                        nx = wx[i];
                        if (imp >= BOUNCE_MIN_VEL) {
                            float spinScale = imp * COLLISION_SPIN;
                            // Glancing spin uses the velocities after the bounce and turns the two
                            // blocks in opposite directions.
                            angY[i] += 0.5f * stepX * bvz[i] * spinScale;
                            angZ[i] -= 0.5f * stepX * bvy[i] * spinScale;
                            if (jIdx != -1) {
                                angY[jIdx] -= 0.5f * stepX * bvz[jIdx] * spinScale;
                                angZ[jIdx] += 0.5f * stepX * bvy[jIdx] * spinScale;
                            }
                        }
                        break;
                    }
                }
            }
            // ── Z axis sweep ──────────────────────────────────────────────────
            int newCZ = gridZ(nz);
            // This runs after X is resolved and uses the final X and Y, so the axes are checked
            // one after another.
            if (newCZ != prevGridZ[i]) {
                final int cx = gridX(nx), cy = gridY(ny);
                final int stepZ = (newCZ > prevGridZ[i]) ? 1 : -1;
                for (int cz = prevGridZ[i] + stepZ; stepZ > 0 ? cz <= newCZ : cz >= newCZ; cz += stepZ) {
                    long key = pack(cx, cy, cz);
                    int jIdx = occ.get(key);
                    int sjIdx = sleepOcc.get(key);
                    if (jIdx != -1 || sjIdx != -1 || isSolidChunk(chunk, cx, cy, cz)) {
                        float imp = Math.abs(bvz[i]);
                        if (jIdx != -1) {
                            float relVz = Math.abs(bvz[i] - bvz[jIdx]);
                            if (relVz < BOUNCE_MIN_VEL) {
                                float avg = (bvz[i] + bvz[jIdx]) * 0.5f;
                                bvz[i] = avg; bvz[jIdx] = avg;
                            } else {
                                float vi = bvz[i], vj = bvz[jIdx];
                                bvz[i] = (vi * (1f - BOUNCE) + vj * (1f + BOUNCE)) * 0.5f;
                                bvz[jIdx] = (vi * (1f + BOUNCE) + vj * (1f - BOUNCE)) * 0.5f;
                            }
                        } else {
                            if (imp > WAKE_THRESHOLD && sjIdx != -1) tryWake(sjIdx, 0f, 0f, bvz[i], angX[i], angY[i], angZ[i]);
                            bvz[i] = imp < BOUNCE_MIN_VEL ? 0f : -bvz[i] * BOUNCE;
                        }
                        nz = wz[i];
                        if (imp >= BOUNCE_MIN_VEL) {
                            float spinScale = imp * COLLISION_SPIN;
                            angX[i] += 0.5f * stepZ * bvy[i] * spinScale;
                            angY[i] -= 0.5f * stepZ * bvx[i] * spinScale;
                            if (jIdx != -1) {
                                angX[jIdx] -= 0.5f * stepZ * bvy[jIdx] * spinScale;
                                angY[jIdx] += 0.5f * stepZ * bvx[jIdx] * spinScale;
                            }
                        }
                        break;
                    }
                }
            }
            wx[i] = nx; wy[i] = ny; wz[i] = nz;

            int ngx = gridX(wx[i]), ngy = gridY(wy[i]), ngz = gridZ(wz[i]);
            boolean dedupDisplaced = false;
            {
                // Push the block up one cell at a time until its cell holds no other awake block
                // and no sleeper. X and Z never change here, and the block ends at that cell's
                // centre.
                while (true) {
                    long chk = pack(ngx, ngy, ngz);
                    int occAt = occ.get(chk);
                    if ((occAt != -1 && occAt != i) || sleepOcc.containsKey(chk)) {
                        ngy++;
                        wy[i] = ngy + 0.5;
                        if (bvy[i] < 0) bvy[i] = 0f; // stop falling into the occupied cell
                        dedupDisplaced = true;
                    } else break;
                }
            }
            if (dedupDisplaced) sleepTicks[i] = 0; // displaced this step — reset sleep counter
            // Leaving a cell wakes the sleepers stacked above it, so a stack does not hang in the
            // air once its base moves.
            if (ngx != prevGridX[i] || ngy != prevGridY[i] || ngz != prevGridZ[i]) {
                int oldX = prevGridX[i], oldY = prevGridY[i], oldZ = prevGridZ[i];
                occ.remove(pack(oldX, oldY, oldZ));
                wakeAbove(oldX, oldY, oldZ);
                prevGridX[i] = ngx; prevGridY[i] = ngy; prevGridZ[i] = ngz;
                occ.put(pack(ngx, ngy, ngz), i);
            }
            // Support means terrain directly below or a chain of sleepers that reaches terrain. An
            // awake block below does not count.
            boolean supported = isSupportedCached(i);
            if (supported) { bvx[i] *= SURFACE_FRICTION; bvz[i] *= SURFACE_FRICTION; }
            float linSp = Math.abs(bvx[i]) + Math.abs(bvy[i]) + Math.abs(bvz[i]);
            float angSp = Math.abs(angX[i]) + Math.abs(angY[i]) + Math.abs(angZ[i]);
            // A block must be slow, barely spinning and supported for SLEEP_TICKS steps in a row;
            // any miss restarts the count. Sleeping zeroes its motion, centres it in its cell and
            // moves its key from occ to sleepOcc.
            if (linSp < SLEEP_LIN && angSp < SLEEP_ANG && supported) {
                if (++sleepTicks[i] >= SLEEP_TICKS) {
                    sleeping[i] = true; sleepTicks[i] = 0;
                    bvx[i] = 0f; bvy[i] = 0f; bvz[i] = 0f;
                    angX[i] = 0f; angY[i] = 0f; angZ[i] = 0f;
                    wy[i] = prevGridY[i] + 0.5;
                    occ.remove(pack(prevGridX[i], prevGridY[i], prevGridZ[i]));
                    sleepOcc.put(pack(prevGridX[i], prevGridY[i], prevGridZ[i]), i);
                }
            } else sleepTicks[i] = 0;
        }

        // Refresh euler angles for moving, unsnapped blocks.
        for (int i = 0; i < end; i++) {
            // Snapped blocks keep the angles set at the snap, and sleepers keep their last angles.
            if (sleeping[i] || rotSnapped[i]) continue;
            blockRot[i].getEulerAnglesXYZ(euler);
            eulerX[i] = euler.x; eulerY[i] = euler.y; eulerZ[i] = euler.z;
        }

        // This is written last; tick reads this volatile and handles only indices below it.
        nextSpawnIdx = end;
    }

    // ── Render tick — ECS-based spawn/despawn, call from game thread only ─────
    // Spawn/despawn happens at 48-block render range; visible entities are interpolated.
    public void tick(float dt) {
        if (destroyed) return;
        Store<EntityStore> es = getEntityStore(world); if (es == null) return;
        // Read once so every loop in this tick uses the same bound.
        final int localNext = nextSpawnIdx;

        // ── Clear chunk cache — rebuilt this tick ─
        Arrays.fill(cMapKeys, CMAP_EMPTY);

        // ── Refresh cached chunk handles for blocks whose grid column changed ────────
        for (int i = 0; i < localNext; i++) {
            // A chunk is fetched only when a block changes column. A null result is kept as well
            // and is retried only after the block moves to another column.
            int gx = prevGridX[i], gz = prevGridZ[i];
            if (gx != chunkGX[i] || gz != chunkGZ[i]) {
                // The key is the 16-wide chunk column. The arithmetic shift floors, so block x -1
                // and -16 share chunk -1 while -17 falls in chunk -2. The high half stays far from
                // Long.MIN_VALUE, so a key never matches CMAP_EMPTY.
                long cck = ((long)(gx >> 4) << 32) | ((gz >> 4) & 0xffffffffL);
                int slot = (int)((cck ^ (cck >>> 32)) & CMAP_MASK);
                while (cMapKeys[slot] != CMAP_EMPTY && cMapKeys[slot] != cck) slot = (slot + 1) & CMAP_MASK;
                // Each chunk column is fetched at most once per tick; slot collisions probe
                // linearly.
                WorldChunk wc;
                if (cMapKeys[slot] == CMAP_EMPTY) { wc = fetchChunk(gx, gz); cMapKeys[slot] = cck; cMapVals[slot] = wc; }
                else wc = cMapVals[slot];
                blockChunks[i] = wc; chunkGX[i] = gx; chunkGZ[i] = gz;
            }
        }

        // Capture blocks that started simulating since the last render tick.
        for (int i = gameSpawnedIdx; i < localNext; i++) {
            // New blocks start their visual state at the physics state instead of sliding in from
            // zero.
            visX[i] = (float) wx[i];
            // The centre height drops by half a block, so a block resting in cell y renders at y.
            visY[i] = (float)(wy[i] - 0.5);
            visZ[i] = (float) wz[i];
            visQuat[i].rotationXYZ(eulerX[i], eulerY[i], eulerZ[i]);
        }
        gameSpawnedIdx = localNext;

        // Player positions shared across the whole block loop.
        double[] playerPos = PlatformRiderSystem.collectPlayerPositions(world, es);

        // ── Spawn/despawn ECS entities — 48-block render range ────────────
        for (int i = 0; i < gameSpawnedIdx; i++) {
            // RENDER_DIST_SQ is a squared distance: 48 blocks gives 2304.
            final boolean inRange = PlatformRiderSystem.isWithinPositions(playerPos, visX[i], visY[i], visZ[i], RENDER_DIST_SQ);

            if (!inRange) {
                if (refs[i] != null) {
                    // An out-of-range entity gets an empty block type, and its ref is kept for
                    // destroy. If the block comes back into range, a new entity is spawned.
                    CompatEntitySpawn.replaceBlockType(es, refs[i], "");
                    pendingRemovals.add(refs[i]);
                    refs[i] = null;
                }
                continue;
            }

            if (refs[i] == null) {
                // The visual snaps to the physics state before spawning so the new entity does not
                // interpolate from a stale position.
                visX[i] = (float) wx[i];
                visY[i] = (float)(wy[i] - 0.5);
                visZ[i] = (float) wz[i];
                visQuat[i].rotationXYZ(eulerX[i], eulerY[i], eulerZ[i]);
                refs[i] = CompatEntitySpawn.spawnBlockVisual(es, blockId,
                    visX[i], visY[i], visZ[i], eulerX[i], eulerY[i], eulerZ[i],
                    null, false);
            }

            // Sleeping blocks only update their visual every VIS_MAX render ticks.
            if (sleeping[i]) {
                // A sleeper's visual advances only every sixth render tick; on the other ticks its
                // entity is left alone.
                if (++visualTick[i] < VIS_MAX) continue;
                visualTick[i] = 0;
            }

            // Interpolate toward physics state
            final float tx = (float)  wx[i];
            final float ty = (float) (wy[i] - 0.5);
            final float tz = (float)  wz[i];
            // Each frame closes 40 % of the remaining gap, so about 92 % is closed after five
            // frames (1 - 0.6^5).
            visX[i] += (tx - visX[i]) * LERP_POS;
            visY[i] += (ty - visY[i]) * LERP_POS;
            visZ[i] += (tz - visZ[i]) * LERP_POS;
            targetQuat.rotationXYZ(eulerX[i], eulerY[i], eulerZ[i]);
            visQuat[i].slerp(targetQuat, LERP_ROT);
            visQuat[i].getEulerAnglesXYZ(visEuler);
            CompatEntitySpawn.updateEntityTransform(es, refs[i], visX[i], visY[i], visZ[i], visEuler.x, visEuler.y, visEuler.z);
        }

        // ── Player collision registry — place placeholder blocks at block positions ─────
        // Each block gets a 1×1 placeholder terrain block at its grid position.
        // COLLISION_REGISTRY maps gridPos key → (id << 20 | blockIndex).
        for (int i = 0; i < gameSpawnedIdx; i++) {
            final int gx = prevGridX[i], gy = prevGridY[i], gz = prevGridZ[i];
            // A placeholder moves only when the block's cell changes. The old one is unregistered
            // and cleared before the new one is placed, unless another block has taken that cell
            // over since.
            if (gx == colX[i] && gy == colY[i] && gz == colZ[i]) continue;
            if (colX[i] != Integer.MIN_VALUE
                    && COLLISION_REGISTRY.remove(pack(colX[i], colY[i], colZ[i]), ((id & 0xFFFFFFFFL) << 20) | (i & 0xFFFFF))) {
                clearPlaceholderAt(world, colX[i], colY[i], colZ[i]);
            }
            // The registry entry and colX are set even when placePlaceholderAt writes nothing, for
            // example when the chunk is unloaded or the cell is taken.
            placePlaceholderAt(world, gx, gy, gz);
            // The value packs the cluster id, read as unsigned 32 bits, above a 20-bit block
            // index. Example: id 3 and index 7 give 3 × 1048576 + 7 = 3145735. Indices above
            // 1048575 lose their high bits.
            COLLISION_REGISTRY.put(pack(gx, gy, gz), ((id & 0xFFFFFFFFL) << 20) | (i & 0xFFFFF));
            colX[i] = gx; colY[i] = gy; colZ[i] = gz;
        }

        // ── Player push forces ───
        handlePlayerCollision(es);
    }

    // ── Player collision ──
    // Each player whose feet are within 0.9 blocks (X/Z) of a block's cell centre and
    // between 0.3 below and 1.8 above the cell's top gets the first such block's velocity
    // added as a force.
    private void handlePlayerCollision(Store<EntityStore> es) {
        Collection<?> players = PlatformRiderSystem.getPlayers(world);
        if (players == null || players.isEmpty()) return;
        final ComponentType tcType = PlatformRiderSystem.getTransformType();
        final ComponentType vType = PlatformRiderSystem.getVelocityType();
        if (tcType == null || vType == null) return;

        // Only blocks the render tick has already picked up are considered.
        final int n = gameSpawnedIdx;
        if (n == 0) return;
        // Snapshot block cells and velocities before the player loop.
        final int[] gx = new int[n], gy = new int[n], gz = new int[n];
        // The block values are copied first so every player in this pass is tested against the
        // same values.
        final float[] blockVx = new float[n];
        final float[] blockVy = new float[n];
        final float[] blockVz = new float[n];
        for (int i = 0; i < n; i++) {
            gx[i] = prevGridX[i]; gy[i] = prevGridY[i]; gz[i] = prevGridZ[i];
            blockVx[i] = bvx[i]; blockVy[i] = bvy[i]; blockVz[i] = bvz[i];
        }

        for (Object pr : players) {
            try {
                Ref<EntityStore> ref = PlatformRiderSystem.getEntityRef(pr);
                if (ref == null || !ref.isValid()) continue;
                Object tc = es.getComponent(ref, tcType);
                if (tc == null) continue;
                double ppx = PlatformRiderSystem.getX(tc);
                double ppy = PlatformRiderSystem.getY(tc);
                double ppz = PlatformRiderSystem.getZ(tc);

                for (int i = 0; i < n; i++) {
                    final double cellTop = (double) gy[i] + 1.0;
                    final double above   = ppy - cellTop;
                    if (above < -0.30 || above > 1.80) continue;
                    if (Math.abs(ppx - ((double) gx[i] + 0.5)) > 0.90) continue;
                    if (Math.abs(ppz - ((double) gz[i] + 0.5)) > 0.90) continue;
                    // Only the first matching block pushes a player, so overlapping blocks do not
                    // add up their forces.
                    PlatformRiderSystem.addForceToPlayer(es, ref, vType, blockVx[i], blockVy[i], blockVz[i]);
                    break;
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Thread-safe entry for another cluster's tick-pool thread to deliver a
     * force-cell velocity delta into one of this cluster's blocks. Safe to call
     * concurrently with this cluster's own {@link #stepPhysics()} — the delta is
     * queued here and applied at the start of the next physics tick, on this
     * cluster's own thread, via {@link #drainCrossImpulses()}.
     */
    public void enqueueCrossImpulse(int blockIdx, float ix, float iy, float iz) {
        // The index travels as a float, which holds integers exactly only up to 16777216.
        pendingImpulses.add(new float[]{ blockIdx, ix, iy, iz });
    }

    /** Applies any impulses queued by {@link #enqueueCrossImpulse} since the last
     *  physics tick. Called from this cluster's own {@link #stepPhysics()} only —
     *  that is what makes the {@link #tryWake} calls below race-free against
     *  {@code sleepOcc} mutations happening during the same tick. */
    private void drainCrossImpulses() {
        float[] imp;
        while ((imp = pendingImpulses.poll()) != null) {
            int idx = (int) imp[0];
            // Out-of-range indices are dropped. A block that has not joined yet still receives the
            // velocity.
            if (idx < 0 || idx >= bvx.length) continue;
            // Sleepers go through tryWake, which may ignore a small impulse and otherwise applies
            // only half of it.
            if (sleeping[idx]) {
                tryWake(idx, imp[1], imp[2], imp[3], 0f, 0f, 0f);
            } else {
                bvx[idx] += imp[1]; bvy[idx] += imp[2]; bvz[idx] += imp[3];
            }
        }
    }

    public int blockCount() { return wx.length; }
    public float getBlockVx(int i) { return bvx[i]; }
    public float getBlockVy(int i) { return bvy[i]; }
    public float getBlockVz(int i) { return bvz[i]; }
    public int getBlockGridX(int i) { return prevGridX[i]; }
    public int getBlockGridY(int i) { return prevGridY[i]; }
    public int getBlockGridZ(int i) { return prevGridZ[i]; }

    static long packStatic(int x, int y, int z) {
        // Same layout as pack, so keys from either method match and decode with unpackX/Y/Z.
        return ((long)(x & 0x1FFFFF) << 31)
             | ((long)(y & 0x3FF)    << 21)
             |  (z & 0x1FFFFF);
    }

    static int unpackX(long p) {
        int v = (int)(p >>> 31) & 0x1FFFFF;
        // Bit 20 is the sign and is extended into the upper bits, so 0x1FFFFF reads back as -1.
        return (v & 0x100000) != 0 ? v | 0xFFE00000 : v;
    }
    static int unpackY(long p) {
        int v = (int)(p >>> 21) & 0x3FF;
        // Y's sign is bit 9, so 0x3FF reads back as -1.
        return (v & 0x200) != 0 ? v | 0xFFFFFC00 : v;
    }
    static int unpackZ(long p) {
        int v = (int)p & 0x1FFFFF;
        return (v & 0x100000) != 0 ? v | 0xFFE00000 : v;
    }

    // Wakes a sleeping block when a neighbor hits it or an impulse arrives.
    // srcAngX/Y/Z carry the waker's local-space angular velocity so a spinning block landing on
    // a resting one transfers some rotation energy — not just pure linear impulse.
    private void tryWake(int idx, float impulseX, float impulseY, float impulseZ,
                         float srcAngX, float srcAngY, float srcAngZ) {
        // Does nothing for an invalid index or for a block that is already awake.
        if (idx < 0 || idx >= sleeping.length || !sleeping[idx]) return;
        // The block wakes when impact plus half the source spin reaches 0.10, or when the source
        // spin alone reaches 0.03. Example: an impulse of 0.08 with spin 0.01 gives 0.085 and
        // 0.01, so the block stays asleep.
        float impact = Math.abs(impulseX) + Math.abs(impulseY) + Math.abs(impulseZ);
        float srcTorq = Math.abs(srcAngX) + Math.abs(srcAngY) + Math.abs(srcAngZ);
        // + torque fraction: waker contributes both translation AND rotation energy
        if (impact + srcTorq * 0.5f < WAKE_THRESHOLD && srcTorq < WAKE_TORQ) return;
        // Clearing rotSnapped lets rotation integrate again.
        sleeping[idx] = false; sleepTicks[idx] = 0; rotSnapped[idx] = false;
        // Halved momentum transfer
        bvx[idx] += impulseX * 0.5f; bvy[idx] += impulseY * 0.5f; bvz[idx] += impulseZ * 0.5f;
        // Only suppress DOWNWARD — an upward bump from a landing neighbor must lift the block.
        if (bvy[idx] < 0 && isSupportedCached(idx)) bvy[idx] = 0;
        // Torque from hit Z → rock X, hit X → rock Y, hit Y → rock Z. Angular coupling fires
        // even when supported (block rocks on its base without falling).
        angX[idx] += impulseZ * COLLISION_SPIN * 0.5f;
        angY[idx] += impulseX * COLLISION_SPIN * 0.5f;
        angZ[idx] += impulseY * COLLISION_SPIN * 0.5f;
        // Source angular velocity leaking into the hit block via collision torque
        angX[idx] += srcAngX * WAKE_ANG_XFER; angY[idx] += srcAngY * WAKE_ANG_XFER; angZ[idx] += srcAngZ * WAKE_ANG_XFER;
        // The key moves from sleepOcc to occ so the block collides as awake, and the column above
        // wakes with it.
        long key = pack(prevGridX[idx], prevGridY[idx], prevGridZ[idx]);
        sleepOcc.remove(key); occ.put(key, idx);
        wakeAbove(prevGridX[idx], prevGridY[idx], prevGridZ[idx]);
    }

    // Wakes the column of sleeping blocks stacked directly above (x, y, z).
    private void wakeAbove(int x, int y, int z) {
        // The walk stops at the first cell without a sleeper. Blocks woken here get no velocity
        // and keep rotSnapped, so they only fall under gravity.
        for (int ay = y + 1; ; ay++) {
            long key = pack(x, ay, z);
            int idx = sleepOcc.get(key);
            if (idx == -1) return;
            sleepOcc.remove(key);
            sleeping[idx] = false; sleepTicks[idx] = 0;
            occ.put(key, idx);
        }
    }
    private boolean isSupportedCached(int i) {
        int x = prevGridX[i], y = prevGridY[i] - 1, z = prevGridZ[i];
        // Cells below y 0 never give support.
        if (y < 0) return false;
        int below = sleepOcc.get(pack(x, y, z));
        // A sleeper below gives support only if its own chain reaches terrain.
        if (below != -1) return isSupportedChainCached(below, 1);
        return isSolidChunk(blockChunks[i], x, y, z);
    }
    private boolean isSupportedChainCached(int idx, int depth) {
        // A chain deeper than 16 sleepers counts as unsupported, which also bounds the recursion.
        if (depth > SUPPORT_CHAIN_LIMIT) return false;
        int x = prevGridX[idx], y = prevGridY[idx] - 1, z = prevGridZ[idx];
        if (y < 0) return false;
        int below = sleepOcc.get(pack(x, y, z));
        if (below != -1) return isSupportedChainCached(below, depth + 1);
        return isSolidChunk(blockChunks[idx], x, y, z);
    }

    public void destroy() {
        // This is set first so stepPhysics and tick return early from now on. Every ref, including
        // ones despawned earlier, gets an empty block type; with no entity store the refs are only
        // dropped.
        destroyed = true;
        ACTIVE.remove(id);
        // Remove all collision placeholder blocks at current last-known positions.
        for (int i = 0; i < gameSpawnedIdx; i++) {
            if (colX[i] != Integer.MIN_VALUE) {
                COLLISION_REGISTRY.remove(pack(colX[i], colY[i], colZ[i]));
                clearPlaceholderAt(world, colX[i], colY[i], colZ[i]);
                colX[i] = Integer.MIN_VALUE;
            }
        }
        // Clear refs despawned earlier for being out of range.
        Store<EntityStore> es = getEntityStore(world);
        for (Ref<EntityStore> r : pendingRemovals)
            if (r != null && es != null) try { CompatEntitySpawn.replaceBlockType(es, r, ""); } catch (Throwable ignored) {}
        pendingRemovals.clear();
        // Remove all ECS block-entity references.
        for (int i = 0; i < gameSpawnedIdx; i++) {
            Ref<EntityStore> r = refs[i];
            if (r != null) {
                if (es != null) try { CompatEntitySpawn.replaceBlockType(es, r, ""); } catch (Throwable ignored) {}
                refs[i] = null;
            }
        }
    }

    private WorldChunk fetchChunk(int bx, int bz) {
        // Returns null for an unloaded chunk or on any failure, and callers treat null as no
        // terrain.
        try { return world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(bx, bz)); }
        catch (Throwable t) { return null; }
    }

    private static Store<EntityStore> getEntityStore(World world) {
        try { return world.getEntityStore().getStore(); }
        catch (Throwable t) { return null; }
    }

    /**
     * X and Z round to the nearest integer, so cell centres sit on whole numbers (3.4 → 3, 3.5 →
     * 4). Y floors, so a centre sits at the cell's y + 0.5.
     */
    private static int gridX(double x) { return (int) Math.floor(x + 0.5); }
    private static int gridY(double y) { return (int) Math.floor(y); }
    private static int gridZ(double z) { return (int) Math.floor(z + 0.5); }

    // 21+10+21 layout.
    private static long pack(int x, int y, int z) {
        // X and Z keep 21 bits each (-1048576..1048575) and Y keeps 10 bits (-512..511).
        // Coordinates outside those ranges wrap and share keys with other cells. The highest bit
        // used is 51, so every key is non-negative and never equals Long.MIN_VALUE, which OccMap
        // uses as its empty key.
        return ((long)(x & 0x1FFFFF) << 31)   // X  21 bits @ offset 31
             | ((long)(y & 0x3FF)    << 21)   // Y  10 bits @ offset 21
             |  (z & 0x1FFFFF);               // Z  21 bits @ offset 0
    }

    private static boolean isLiquidChunk(WorldChunk chunk, int bx, int by, int bz) {
        if (chunk == null) return false;
        try {
            int idx = chunk.getBlock(bx, by, bz);
            // 0 and Integer.MIN_VALUE are treated as no block.
            if (idx == 0 || idx == Integer.MIN_VALUE) return false;
            BlockType bt = BlockType.getAssetMap().getAsset(idx);
            if (bt == null) return false;
            String id = bt.getId();
            if (id == null) return false;
            String lower = id.toLowerCase();
            // Liquid is any block id that contains water or lava, ignoring case.
            return lower.contains("water") || lower.contains("lava");
        } catch (Throwable ignored) { return false; }
    }

    /** Full chunk lookup — isSolid boundary checks. */
    static boolean isSolid(World world, int bx, int by, int bz) {
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(bx, bz));
            if (chunk == null) return false;
            return solidBlockIdx(chunk.getBlock(bx, by, bz));
        } catch (Throwable ignored) { return false; }
    }

    /** Check against a cached WorldChunk. */
    private static boolean isSolidChunk(WorldChunk chunk, int bx, int by, int bz) {
        if (chunk == null) return false;
        try {
            return solidBlockIdx(chunk.getBlock(bx, by, bz));
        } catch (Throwable ignored) { return false; }
    }

    private static void placePlaceholderAt(World world, int x, int y, int z) {
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(x, z));
            if (chunk == null) return;
            int phIdx = BlockType.getAssetMap().getIndex(PLACEHOLDER_ID);
            if (phIdx == Integer.MIN_VALUE) return;
            int existingIdx = chunk.getBlock(x, y, z);
            // Only air or an existing placeholder is replaced, so other blocks are never
            // overwritten.
            if (existingIdx != 0 && existingIdx != Integer.MIN_VALUE && existingIdx != phIdx) return;
            BlockType phBt = BlockType.getAssetMap().getAsset(phIdx);
            if (phBt == null) return;
            chunk.setBlock(x, y, z, phIdx, phBt, 0, 0, 0x106);
        } catch (Throwable ignored) {}
    }

    private static void clearPlaceholderAt(World world, int x, int y, int z) {
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(x, z));
            if (chunk == null) return;
            int phIdx = BlockType.getAssetMap().getIndex(PLACEHOLDER_ID);
            if (phIdx == Integer.MIN_VALUE) return;
            // Only a placeholder is cleared, so a block placed in that cell since then stays.
            if (chunk.getBlock(x, y, z) != phIdx) return;
            BlockType airBt = null;
            chunk.setBlock(x, y, z, 0, airBt, 0, 0, 0x106);
        } catch (Throwable ignored) {}
    }


    /**
     * Placeholder blocks that this class writes into terrain never count as solid here, so a block
     * is not stopped by its own cluster's placeholders or by any other cluster's. Any other
     * non-air asset with a non-empty id does count as solid.
     */
    private static boolean solidBlockIdx(int idx) {
        if (idx == 0 || idx == Integer.MIN_VALUE) return false;
        BlockType bt = BlockType.getAssetMap().getAsset(idx);
        if (bt == null) return false;
        String id = bt.getId();
        return id != null && !id.isEmpty() && !PLACEHOLDER_ID.equals(id);
    }

    // ── Open-addressing long→int occupancy map ─────────────────────────────
    // Zero allocation per put/get (no Long autoboxing). EMPTY = value -1.
    static final class OccMap {
        /**
         * A slot is empty when its value is -1; the key is not checked. Stored values must
         * therefore be non-negative block indices.
         */
        static final int EMPTY = -1;
        private static final long EMPTY_KEY = Long.MIN_VALUE;
        private final long[] keys;
        private final int[]  vals;
        private final int    mask;
        OccMap(int capacity) {
            keys = new long[capacity];
            vals = new int[capacity];
            Arrays.fill(keys, EMPTY_KEY);
            Arrays.fill(vals, EMPTY);
            mask = capacity - 1;
        }
        private int slot(long k) {
            int h = (int)(k ^ (k >>> 32));
            return (h ^ (h >>> 16)) & mask; // XOR-fold reduces packed-long clustering
        }
        void put(long k, int v) {
            int s = slot(k);
            while (vals[s] != EMPTY && keys[s] != k) s = (s + 1) & mask;
            // An existing key is overwritten in place; a new key takes the first empty slot along
            // its probe path.
            keys[s] = k; vals[s] = v;
        }
        int get(long k) {
            int s = slot(k);
            // Lookups stop at the first empty slot, which is why remove must leave no gap inside a
            // probe chain.
            while (vals[s] != EMPTY) {
                if (keys[s] == k) return vals[s];
                s = (s + 1) & mask;
            }
            return EMPTY;
        }
        boolean containsKey(long k) { return get(k) != EMPTY; }
        /** Removes via backward-shift deletion — no tombstones. */
        void remove(long k) {
            int hole = slot(k);
            while (vals[hole] != EMPTY && keys[hole] != k) hole = (hole + 1) & mask;
            if (vals[hole] == EMPTY) return; // k not present
            int j = hole;
            while (true) {
                j = (j + 1) & mask;
                if (vals[j] == EMPTY) break;
                int natural = slot(keys[j]);
                // Shift entry at j back to hole when j's probe chain passes through hole
                if (((j - natural) & mask) >= ((j - hole) & mask)) {
                    // An entry moves into the hole only when its home slot lies at or before the
                    // hole along the probe path. An entry whose home lies between the hole and j
                    // stays put, because moving it would place it before its home, where get would
                    // never find it.
                    keys[hole] = keys[j]; vals[hole] = vals[j];
                    hole = j;
                }
            }
            keys[hole] = EMPTY_KEY; vals[hole] = EMPTY;
        }
        void clear() { Arrays.fill(keys, EMPTY_KEY); Arrays.fill(vals, EMPTY); }
    }
}
