package com.NordeVo.PhosphorTech.physics;

import com.NordeVo.PhosphorTech.blocks.CompatEntitySpawn;
import com.NordeVo.PhosphorTech.rotary.PlatformRiderSystem;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FreePhysicsCluster {

    public  static final AtomicInteger ID_SEQ   = new AtomicInteger();
    /**
     * ACTIVE is shared between threads and keyed by cluster id.
     */
    public  static final ConcurrentHashMap<Integer, FreePhysicsCluster> ACTIVE
        = new ConcurrentHashMap<>();

    public  final int id;
    double px, py, pz;
    double vx, vy, vz;
    float  angX, angY, angZ;
    private final Quaternionf rot = new Quaternionf();

    // Rotated AABB offsets relative to (px, py, pz), recomputed every tick
    float wMinX, wMinY, wMinZ, wMaxX, wMaxY, wMaxZ;
    /**
     * stepIntegrate writes this flag, and applyEcs reads it to force a transform push.
     */
    private boolean floorCorrectedFlag;

    // Volatile counter used as a memory fence between threads (see fenceRead/publish).
    private volatile int physSeq = 0;

    // Bounding radius: distance of the farthest cell center plus half a block
    final float boundsRadius;

    // LOCAL-FRAME CELL POSITIONS
    private final float[] lx, ly, lz;

    // VISUAL ENTITY REFS, ONE PER CELL
    private final Ref<EntityStore>[] refs;

    // Precomputed local AABB (object-space): center + half-extents.
    private final float localCX, localCY, localCZ; // center
    private final float localHX, localHY, localHZ; // half-extents

    // How many blocks the floor and ceiling scans look beyond the cluster's faces.
    private final int floorScanDepth;

    // World this cluster lives in
    private final World world;

    // CHUNK CACHE around the cluster position
    private final int gridSize;
    private final WorldChunk[] chunkGrid;
    /**
     * These are the chunk coordinates stored at chunkGrid index 0.
     */
    private int baseCX, baseCZ;

    // SPAWN DATA
    private final String blockId;
    private final int spawnsPerTick;

    private int nextSpawnIdx = 0;

    // Distance the visuals may move between transform pushes
    private static final float VISUAL_THRESHOLD = 0.25f;
    // ADAPTIVE VISUAL UPDATE: slow clusters push transforms less often (at most every
    // MAX_UPDATE_PERIOD ticks). updatePeriod is recomputed each tick as
    // clamp(VISUAL_THRESHOLD / velocity, 1, MAX_UPDATE_PERIOD).
    private static final int   MAX_UPDATE_PERIOD   = 8;
    private int tickCounter = 0;
    private int updatePeriod = 1;
    private boolean visuallyActive = false;

    // Per-tick physics constants
    private static final double GRAVITY      = 0.050;
    private static final double LINEAR_DRAG  = 0.97;
    private static final float ANG_DAMP      = 0.88f;
    private static final double BOUNCE       = 0.20;
    private static final double GROUND_FRICTION = 0.82;
    private static final double GROUND_SNAP_TOL = 0.05;

    /**
     * This is compared against a squared distance, so 48 blocks becomes 2304.
     */
    private static final double RENDER_DIST_SQ = 48 * 48;

    // Inter-cluster collision restitution (0 = dead stop, 1 = billiard-elastic)
    static final double COLLISION_RESTITUTION = 0.25;

    private static final float MAX_ANG_SPEED = 0.30f;

    // Maximum speed (blocks/tick) per axis.
    static final double MAX_LIN_SPEED = 16.0;

    // Reusable buffers -- allocated once, avoids per-tick GC pressure
    private final Vector3f euler       = new Vector3f();
    private final Vector3f rotatedOff  = new Vector3f();

    // CROSS-THREAD: impulses queued from other threads, drained in stepIntegrate()
    private final ConcurrentLinkedQueue<double[]> pendingImpulses = new ConcurrentLinkedQueue<>();
    /**
     * This may be called from any thread. The impulse takes effect at the next stepIntegrate,
     * which decides whether it is handled as grounded or airborne.
     */
    public void enqueueImpulse(double ix, double iy, double iz,
                        double atX, double atY, double atZ) {
        pendingImpulses.add(new double[]{ix, iy, iz, atX, atY, atZ});
    }

    // CROSS-THREAD: plain velocity deltas queued from other threads
    private final ConcurrentLinkedQueue<double[]> pendingVelocityBoosts = new ConcurrentLinkedQueue<>();
    public void enqueueVelocityBoost(double dvx, double dvy, double dvz) {
        pendingVelocityBoosts.add(new double[]{dvx, dvy, dvz});
    }

    /**
     * Drain queue, apply impulses, drain velocity boosts.
     * Called from stepIntegrate() so impulses take effect in the same tick.
     */
    private void drainPendingImpulses() {
        double[] imp;
        while ((imp = pendingImpulses.poll()) != null) {
            // Grounding is checked per impulse against this tick's box. Draining never changes
            // position, so every impulse in one drain takes the same branch.
            if (isGrounded()) {
                // On the ground, downward force is turned into tipping and sideways scatter.
                applyGroundedContact(imp[0], imp[1], imp[2], imp[3], imp[4], imp[5]);
            } else {
                applyImpulse(imp[0], imp[1], imp[2], imp[3], imp[4], imp[5]);
            }
        }
        double[] boost;
        while ((boost = pendingVelocityBoosts.poll()) != null) {
            vx += boost[0];
            vy += boost[1];
            vz += boost[2];
            // Clamp after each boost so several boosts in one tick cannot
            // accumulate past MAX_LIN_SPEED.
            vx = clampD(vx, MAX_LIN_SPEED);
            vy = clampD(vy, MAX_LIN_SPEED);
            vz = clampD(vz, MAX_LIN_SPEED);
        }
    }

    // Volatile read/write pair on physSeq, used as a happens-before fence between threads.
    void fenceRead()  { int s = physSeq; /* volatile read = happens-before */ }

    /**
     * The increment is not atomic. Only the volatile write matters; the value itself is never
     * used.
     */
    void publish()    { physSeq++; }

    // Set once by destroy(); stepping and ECS work stop after that.
    private volatile boolean destroyed = false;

    public FreePhysicsCluster(World world, String blockId,
                              int spawnsPerTick,
                              double px, double py, double pz,
                              float[] lx, float[] ly, float[] lz) {
        this.world = world;
        this.blockId = blockId;
        this.spawnsPerTick = Math.max(1, spawnsPerTick);

        // Ids are unique within the running class. The constructor does not add the cluster to
        // ACTIVE, but destroy() removes it.
        this.id = ID_SEQ.getAndIncrement();

        this.px = px; this.py = py; this.pz = pz;
        // The arrays are kept by reference, but the bounds below are computed only once. Editing
        // the arrays later moves cells without updating the box or the radius.
        this.lx = lx; this.ly = ly; this.lz = lz;
        // ly and lz must be at least as long as lx, because lx.length sets the cell count.
        this.refs = new Ref[lx.length];

        // Compute boundsRadius from occupied cell positions; derive overall local AABB.
        // localCX/CY/CZ = center of bbox; localHX/HY/HZ = half-extents.
        float maxDist2 = 0f;
        float lMinX = Float.MAX_VALUE, lMinY = Float.MAX_VALUE, lMinZ = Float.MAX_VALUE;
        float lMaxX = -Float.MAX_VALUE, lMaxY = -Float.MAX_VALUE, lMaxZ = -Float.MAX_VALUE;
        for (int i = 0; i < lx.length; i++) {
            float d2 = lx[i]*lx[i] + ly[i]*ly[i] + lz[i]*lz[i];
            if (d2 > maxDist2) maxDist2 = d2;
            if (lx[i] - 0.5f < lMinX) lMinX = lx[i] - 0.5f;
            if (ly[i] - 0.5f < lMinY) lMinY = ly[i] - 0.5f;
            if (lz[i] - 0.5f < lMinZ) lMinZ = lz[i] - 0.5f;
            if (lx[i] + 0.5f > lMaxX) lMaxX = lx[i] + 0.5f;
            if (ly[i] + 0.5f > lMaxY) lMaxY = ly[i] + 0.5f;
            if (lz[i] + 0.5f > lMaxZ) lMaxZ = lz[i] + 0.5f;
        }
        // The radius is measured from the local origin to each cell center, plus half a block.
        // Example: a single cell at (1, 0, 0) gives 1.5.
        this.boundsRadius = (float) Math.sqrt(maxDist2) + 0.5f;
        this.localCX = (lMaxX + lMinX) * 0.5f;
        this.localCY = (lMaxY + lMinY) * 0.5f;
        this.localCZ = (lMaxZ + lMinZ) * 0.5f;
        this.localHX = (lMaxX - lMinX) * 0.5f;
        this.localHY = (lMaxY - lMinY) * 0.5f;
        this.localHZ = (lMaxZ - lMinZ) * 0.5f;

        // Floor scan depth: boundsRadius + 4 blocks.
        this.floorScanDepth = (int) this.boundsRadius + 4;

        // Chunk grid covers the cluster radius plus a 16 + 8 block margin on each side.
        int marginBlocks = (int) Math.ceil(this.boundsRadius) + 16 + 8;
        // Example: boundsRadius 2.3 gives 3 + 24 = 27 blocks; 27 >> 4 = 1, plus 1 gives 2 chunks,
        // so the grid is 5 × 5.
        int marginChunks = (marginBlocks >> 4) + 1; // >> 4 = divide by 16; +1 for edge
        this.gridSize = marginChunks * 2 + 1; // +1 to center on origin chunk
        this.chunkGrid = new WorldChunk[this.gridSize * this.gridSize];
        // Placeholder base far outside any real chunk until the first refresh
        this.baseCX = -1073741824;
        this.baseCZ = -1073741824;

        // Starting spin on each axis lies in [-0.03, 0.03).
        this.angX = (float)((Math.random() - 0.5) * 0.06);
        this.angY = (float)((Math.random() - 0.5) * 0.06);
        this.angZ = (float)((Math.random() - 0.5) * 0.06);
    }

    float getLocalX(int i) { return lx[i]; }
    float getLocalY(int i) { return ly[i]; }
    float getLocalZ(int i) { return lz[i]; }

    double getBlockWorldX(int i) { return px + lx[i]; }
    double getBlockWorldY(int i) { return py + ly[i]; }
    double getBlockWorldZ(int i) { return pz + lz[i]; }

    boolean hasValidRef(int i) {
        return i >= 0 && i < refs.length && refs[i] != null && refs[i].isValid();
    }

    void refreshChunkCache() {
        if (destroyed) return;   // don't touch world/grid after teardown
        // The arithmetic shift also floors negative coordinates: block -1 maps to chunk -1, and
        // block 17 maps to chunk 1.
        int cx = (int) Math.floor(px) >> 4;
        int cz = (int) Math.floor(pz) >> 4;
        int half = gridSize / 2;
        int newBaseCX = cx - half;
        int newBaseCZ = cz - half;
        baseCX = newBaseCX;
        baseCZ = newBaseCZ;
        for (int gx = 0; gx < gridSize; gx++) {
            int bx = (newBaseCX + gx) << 4;
            for (int gz = 0; gz < gridSize; gz++) {
                int bz = (newBaseCZ + gz) << 4;
                WorldChunk wc;
                try {
                    // Any failure during the chunk lookup is treated as an unloaded chunk.
                    wc = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(bx, bz));
                } catch (Throwable t) { wc = null; }
                chunkGrid[gx * gridSize + gz] = wc;
            }
        }
    }

    private WorldChunk cachedChunk(int bx, int bz) {
        // The grid is indexed gx * gridSize + gz, with chunk (baseCX, baseCZ) at index 0. Anything
        // outside the grid reads as unloaded.
        int gx = (bx >> 4) - baseCX;
        int gz = (bz >> 4) - baseCZ;
        if (gx < 0 || gx >= gridSize || gz < 0 || gz >= gridSize) return null;
        return chunkGrid[gx * gridSize + gz];
    }

    public void stepIntegrate(float dt) {
        if (destroyed) return;
        // ── Angular damping ──
        angX *= ANG_DAMP; angY *= ANG_DAMP; angZ *= ANG_DAMP;
        // The clamp runs after damping, so the spin on each axis never exceeds 0.30 per tick.
        if (angX > MAX_ANG_SPEED) angX = MAX_ANG_SPEED;  if (angX < -MAX_ANG_SPEED) angX = -MAX_ANG_SPEED;
        if (angY > MAX_ANG_SPEED) angY = MAX_ANG_SPEED;  if (angY < -MAX_ANG_SPEED) angY = -MAX_ANG_SPEED;
        if (angZ > MAX_ANG_SPEED) angZ = MAX_ANG_SPEED;  if (angZ < -MAX_ANG_SPEED) angZ = -MAX_ANG_SPEED;
        // The rotations are applied in local X, Y, Z order each tick. normalize keeps rounding
        // from changing the quaternion's length over many ticks.
        rot.rotateLocalX(angX).rotateLocalY(angY).rotateLocalZ(angZ).normalize();

        // Recompute world AABB from local bounds each tick.
        computeWorldAABB();

        // Drain pending impulses, apply velocity boosts -- in this same tick
        drainPendingImpulses();

        // This runs after computeWorldAABB and after the impulses are drained, so the ground test
        // uses this tick's box and velocities. A cluster moving up is airborne, so a lift is kept.
        if (vy <= 0 && isGrounded()) {
            // GROUNDED: stop vertical motion, apply friction, sweep only horizontally.
            vy = 0.0;
            angX *= (float) GROUND_FRICTION;  angY *= (float) GROUND_FRICTION;  angZ *= (float) GROUND_FRICTION;
            vx *= LINEAR_DRAG; vz *= LINEAR_DRAG;

            // Block against walls only -- Y is fixed at floor level when grounded.
            if (vx < 0) vx = sweepFaceX(px + wMinX, vx, false);
            if (vx > 0) vx = sweepFaceX(px + wMaxX, vx, true);
            if (vz < 0) vz = sweepFaceZ(pz + wMinZ, vz, false);
            if (vz > 0) vz = sweepFaceZ(pz + wMaxZ, vz, true);

            // Apply horizontal velocity to position.
            px += vx; pz += vz;
        } else {
            // AIRBORNE: direct velocity integration
            vy -= GRAVITY; vx *= LINEAR_DRAG; vy *= LINEAR_DRAG; vz *= LINEAR_DRAG;

            // CCD (Continuous Collision Detection): sweep each face along the velocity
            // direction to find the earliest block boundary that would be crossed.
            // Clamp velocity component so position never exceeds that boundary.
            ccdClamp();

            // Apply velocity to position
            px += vx; py += vy; pz += vz;
        }

        // Push out of any blocks; remember whether the floor moved us.
        double pyPre = py;
        resolveAABB();
        // Any change of py inside resolveAABB sets this flag, not only a floor snap. applyEcs
        // reads the flag to force a visual push.
        floorCorrectedFlag = (py != pyPre);
    }

    public void applyEcs(float dt) {
        if (destroyed) return;
        // This pairs with publish(). State written before the last publish() on the stepping
        // thread is visible after this read.
        fenceRead();
        Store<EntityStore> es;
        try { es = world.getEntityStore().getStore(); } catch (Throwable t) { return; }
        if (es == null) return;

        // This runs before the range gate, so players are moved even when no visuals exist.
        handlePlayerCollision(es);

        // Range gate: only keep visual entities while a player is within 48 blocks.
        boolean inRange = PlatformRiderSystem.isWithinAnyPlayer(world, es, px, py, pz, RENDER_DIST_SQ);

        if (!inRange) {
            if (visuallyActive) {
                // Leaving range drops every visual entity. Re-entering range respawns all of them
                // from index 0.
                for (int i = 0; i < refs.length; i++) {
                    if (refs[i] != null) {
                        try { es.removeEntity(refs[i], RemoveReason.REMOVE); } catch (Throwable ignored) {}
                        refs[i] = null;
                    }
                }
                nextSpawnIdx = 0;
                visuallyActive = false;
            }
            return;
        }

        // Reset spawn index when re-entering range so blocks respawn from zero
        if (!visuallyActive) {
            nextSpawnIdx = 0;
            visuallyActive = true;
        }

        // Spawning: at most spawnsPerTick entities per call until all cells have one.
        //
        // ROTATION MODEL: rot is a unit quaternion -- single source of truth.
        // euler is derived via getEulerAnglesXYZ and is only used for entity rotation.
        if (nextSpawnIdx < refs.length) {
            rot.getEulerAnglesXYZ(euler);
            // Example: 10 cells with spawnsPerTick 4 spawn 4, 4 and 2 entities over three in-range
            // calls.
            int end = Math.min(nextSpawnIdx + spawnsPerTick, refs.length);
            for (int i = nextSpawnIdx; i < end; i++) {
                rotatedOff.set(lx[i], ly[i], lz[i]);
                rot.transform(rotatedOff);
                refs[i] = CompatEntitySpawn.spawnBlockVisual(es, blockId,
                    px + rotatedOff.x, py + rotatedOff.y, pz + rotatedOff.z,
                    euler.x, euler.y, euler.z, null, false);
            }
            nextSpawnIdx = end;
        }

        // ADAPTIVE VISUAL UPDATE: recompute updatePeriod from linear speed plus
        // angular rim speed. At rest: uses MAX_UPDATE_PERIOD (8).
        double linSpeed2 = vx * vx + vy * vy + vz * vz;
        double angSpeed = Math.sqrt((double)angX * angX + (double)angY * angY + (double)angZ * angZ);
        // Rim-tip speed = linear speed + angular contribution scaled by cluster size
        double effectiveSpd = Math.sqrt(linSpeed2) + angSpeed * this.boundsRadius;
        // The quotient is truncated after the clamp. Example: speed 0.1 gives 2.5, so period 2;
        // 0.05 gives 5; 0.01 gives 25, clamped to 8; 0.5 or more gives 1.
        updatePeriod = effectiveSpd > 1e-6
            ? (int) Math.max(1, Math.min(MAX_UPDATE_PERIOD, VISUAL_THRESHOLD / effectiveSpd))
            : MAX_UPDATE_PERIOD;

        // If Y was just snapped to the floor, force an update this tick so the
        // visuals don't stay behind the corrected position.
        if (floorCorrectedFlag) tickCounter = updatePeriod;

        // ECS push: only every updatePeriod ticks.
        tickCounter++;
        // A floor correction presets tickCounter to updatePeriod. After the increment this test
        // fails, so the push happens in the same call.
        if (tickCounter < updatePeriod) return;
        tickCounter = 0;

        // Push the current pose to every visual entity.
        rot.getEulerAnglesXYZ(euler);
        for (int i = 0; i < refs.length; i++) {
            if (refs[i] == null) continue;
            rotatedOff.set(lx[i], ly[i], lz[i]);
            rot.transform(rotatedOff);
            CompatEntitySpawn.updateEntityTransform(es, refs[i],
                px + rotatedOff.x, py + rotatedOff.y, pz + rotatedOff.z,
                euler.x, euler.y, euler.z);
        }
    }

    // PLAYER INTERACTION -- players standing on top are carried by the cluster's velocity;
    // players beside the cluster are shoved by five times its velocity.
    private void handlePlayerCollision(Store<EntityStore> es) {
        Collection<?> players = PlatformRiderSystem.getPlayers(world);
        if (players == null || players.isEmpty()) return;
        ComponentType tcType = PlatformRiderSystem.getTransformType();
        if (tcType == null) return;

        double minX = px + wMinX, maxX = px + wMaxX;
        double maxY = py + wMaxY, minY = py + wMinY;
        double minZ = pz + wMinZ, maxZ = pz + wMaxZ;
        for (Object pr : players) {
            try {
                Ref<EntityStore> ref = PlatformRiderSystem.getEntityRef(pr);
                if (ref == null || !ref.isValid()) continue;
                Object tc = es.getComponent(ref, tcType);
                if (tc == null) continue;
                double ppx = PlatformRiderSystem.getX(tc);
                double ppy = PlatformRiderSystem.getY(tc);
                double ppz = PlatformRiderSystem.getZ(tc);

                // AABB overlap: player within horizontal footprint of cluster AABB -margin 0.9
                boolean hOverlap = ppx > minX - 0.9 && ppx < maxX + 0.9
                                && ppz > minZ - 0.9 && ppz < maxZ + 0.9;
                // The footprint test adds a margin of 0.9 on each horizontal side.
                if (!hOverlap) continue;

                // Feet from 0.1 below the top face to 1.8 above it count as riding. A rider is
                // moved by one tick of cluster velocity.
                if (ppy >= maxY - 0.1 && ppy <= maxY + 1.8) {
                    PlatformRiderSystem.sendClientTeleportKeepOrientation(pr, es, ref,
                        ppx + vx, ppy + vy, ppz +  vz, false, (byte) 0);
                } else if (ppy < maxY + 0.5 && ppy > minY - 1.8) {
                    // A player overlapping the side height but outside the rider band is moved by
                    // five ticks' worth of velocity. Feet between top - 0.1 and top + 0.5 take the
                    // rider branch first.
                    PlatformRiderSystem.sendClientTeleportKeepOrientation(pr, es, ref,
                        ppx + vx * 5.0, ppy + vy * 5.0, ppz + vz * 5.0, false, (byte) 0);
                }
            } catch (Throwable ignored) {}
        }
    }

    //  GROUNDED CHECK -- solid block directly under the bottom face (within GROUND_SNAP_TOL).

    boolean isGrounded() {
        double bottom = py + wMinY;
        // Two rows are tested: the one holding bottom plus the tolerance, and the one below it.
        // Example: a bottom at 64.02 gives rows 64 and 63; a solid block at 63 has its top at 64,
        // which is within 64.07, so the cluster is grounded.
        int checkTop = (int) Math.floor(bottom + GROUND_SNAP_TOL);
        int checkBot = checkTop - 1;
        // A column the box reaches into by no more than GROUND_SNAP_TOL only touches its side,
        // like a wall it was pushed against, and is not under it.
        int x0 = (int) Math.floor(px + wMinX + GROUND_SNAP_TOL), x1 = (int) Math.floor(px + wMaxX - GROUND_SNAP_TOL);
        int z0 = (int) Math.floor(pz + wMinZ + GROUND_SNAP_TOL), z1 = (int) Math.floor(pz + wMaxZ - GROUND_SNAP_TOL);
        for (int bx = x0; bx <= x1; bx++)
            for (int bz = z0; bz <= z1; bz++) {
                WorldChunk chunk = cachedChunk(bx, bz);
                // Columns in unloaded chunks never count as ground.
                if (chunk == null) continue;
                for (int by = checkTop; by >= checkBot; by--) {
                    if (solidBlock(chunk, bx, by, bz)) {
                        if (bottom <= (by + 1.0 + GROUND_SNAP_TOL)) return true;
                        break;
                    }
                }
            }
        return false;
    }


    // ROTATED AABB -- transforms all 8 local corners by the quaternion and takes
    // their axis-aligned min/max as offsets from the cluster position.

    private void computeWorldAABB() {
        // The eight corners of the local box are rotated and their min/max taken. The result
        // encloses the tilted box and is larger than the local box whenever the cluster is tilted.
        float x0 = localCX - localHX, x1 = localCX + localHX;
        float y0 = localCY - localHY, y1 = localCY + localHY;
        float z0 = localCZ - localHZ, z1 = localCZ + localHZ;
        wMinX = Float.MAX_VALUE; wMinY = Float.MAX_VALUE; wMinZ = Float.MAX_VALUE;
        wMaxX = -Float.MAX_VALUE; wMaxY = -Float.MAX_VALUE; wMaxZ = -Float.MAX_VALUE;
        for (int cx = 0; cx < 2; cx++)
        for (int cy = 0; cy < 2; cy++)
        for (int cz = 0; cz < 2; cz++) {
            rotatedOff.set(cx == 0 ? x0 : x1,
                           cy == 0 ? y0 : y1,
                           cz == 0 ? z0 : z1);
            rot.transform(rotatedOff);
            if (rotatedOff.x < wMinX) wMinX = rotatedOff.x;
            if (rotatedOff.y < wMinY) wMinY = rotatedOff.y;
            if (rotatedOff.z < wMinZ) wMinZ = rotatedOff.z;
            if (rotatedOff.x > wMaxX) wMaxX = rotatedOff.x;
            if (rotatedOff.y > wMaxY) wMaxY = rotatedOff.y;
            if (rotatedOff.z > wMaxZ) wMaxZ = rotatedOff.z;
        }
    }


    // CCD sweep: check each face in direction of travel, clamp velocity so position
    // never exceeds the earliest block boundary crossed this tick.


    private void ccdClamp() {
        // Y axis
        if (vy < 0) { double bottom = py + wMinY; vy = sweepFaceY(bottom, vy, vy, false); }
        if (vy > 0) { double top = py + wMaxY; vy = sweepFaceY(top, vy, vy, true); }
        // X axis
        if (vx < 0) { vx = sweepFaceX(px + wMinX, vx, false); }
        if (vx > 0) { vx = sweepFaceX(px + wMaxX, vx, true); }
        // Z axis
        if (vz < 0) { vz = sweepFaceZ(pz + wMinZ, vz, false); }
        if (vz > 0) { vz = sweepFaceZ(pz + wMaxZ, vz, true); }
    }

    // Sweep a Y face from faceY through vy range.
    // Returns clamped velocity preventing penetration into any solid block;
    // an unloaded chunk under the footprint stops the motion entirely.
    // ceiling=true → moving up, ceiling=false → moving down.
    private double sweepFaceY(double faceY, double vy, double clamped, boolean ceiling) {
        double targetFace = faceY + vy;
        int x0 = (int) Math.floor(px + wMinX + GROUND_SNAP_TOL), x1 = (int) Math.floor(px + wMaxX - GROUND_SNAP_TOL);
        int z0 = (int) Math.floor(pz + wMinZ + GROUND_SNAP_TOL), z1 = (int) Math.floor(pz + wMaxZ - GROUND_SNAP_TOL);
        int yStart = (int) Math.floor(faceY);
        int yEnd   = (int) Math.floor(targetFace) - (ceiling ? 0 : 1);
        int step   = ceiling ? 1 : -1;
        for (int bx = x0; bx <= x1; bx++)
        for (int bz = z0; bz <= z1; bz++) {
            WorldChunk chunk = cachedChunk(bx, bz);
            // An unloaded column forces the result to 0. A later column can only replace that
            // value when its block boundary passes the comparison below.
            if (chunk == null) { clamped = 0; continue; }
            for (int by = yStart;
                 ceiling ? by <= yEnd : by >= yEnd;
                 by += step) {
                if (solidBlock(chunk, bx, by, bz)) {
                    double allowed = ceiling ? (by - faceY) : (by + 1.0 - faceY);
                    // For downward motion both values are negative, so the larger one is the
                    // shorter move. The smallest travel over all columns wins.
                    if (ceiling ? allowed < clamped : allowed > clamped) clamped = allowed;
                    break;
                }
            }
        }
        return clamped;
    }

    private double sweepFaceX(double faceX, double vx, boolean positive) {
        // The column that holds the face after the move is tested, and every column the face
        // crosses on the way there.
        int bxEnd = (int) Math.floor(faceX + vx);
        int y0 = (int) Math.floor(py + wMinY), y1i = (int) Math.floor(py + wMaxY);
        int z0 = (int) Math.floor(pz + wMinZ + GROUND_SNAP_TOL), z1 = (int) Math.floor(pz + wMaxZ - GROUND_SNAP_TOL);
        double clamped = vx;
        for (int bx = positive ? Math.min((int) Math.ceil(faceX), bxEnd)
                              : Math.max((int) Math.floor(faceX) - 1, bxEnd);
             positive ? bx <= bxEnd : bx >= bxEnd; bx += positive ? 1 : -1)
        for (int bz = z0; bz <= z1; bz++) {
            WorldChunk chunk = cachedChunk(bx, bz);
            // As in the vertical sweep, an unloaded chunk anywhere across the face stops motion on
            // this axis.
            if (chunk == null) { clamped = 0; continue; }
            for (int by = y0; by <= y1i; by++) {
                if (solidBlock(chunk, bx, by, bz)) {
                    // This is the distance from the face to the near side of the hit block.
                    // Example: a face at 10.7 moving +0.5 reaches column 11; if that column is
                    // solid, allowed is 0.3.
                    double allowed = positive ? (bx - faceX) : (bx + 1.0 - faceX);
                    if (positive ? allowed < clamped : allowed > clamped) clamped = allowed;
                    break;
                }
            }
        }
        return clamped;
    }

    private double sweepFaceZ(double faceZ, double vz, boolean positive) {
        int bzEnd = (int) Math.floor(faceZ + vz);
        int y0 = (int) Math.floor(py + wMinY), y1i = (int) Math.floor(py + wMaxY);
        int x0 = (int) Math.floor(px + wMinX + GROUND_SNAP_TOL), x1 = (int) Math.floor(px + wMaxX - GROUND_SNAP_TOL);
        double clamped = vz;
        for (int bz = positive ? Math.min((int) Math.ceil(faceZ), bzEnd)
                              : Math.max((int) Math.floor(faceZ) - 1, bzEnd);
             positive ? bz <= bzEnd : bz >= bzEnd; bz += positive ? 1 : -1)
        for (int bx = x0; bx <= x1; bx++) {
            WorldChunk chunk = cachedChunk(bx, bz);
            if (chunk == null) { clamped = 0; continue; }
            for (int by = y0; by <= y1i; by++) {
                if (solidBlock(chunk, bx, by, bz)) {
                    double allowed = positive ? (bz - faceZ) : (bz + 1.0 - faceZ);
                    if (positive ? allowed < clamped : allowed > clamped) clamped = allowed;
                    break;
                }
            }
        }
        return clamped;
    }


    // AABB COLLISION -- floor, ceiling, then walls, each by absolute position correction.


    void resolveAABB() {
        int x0 = (int) Math.floor(px + wMinX + GROUND_SNAP_TOL), x1 = (int) Math.floor(px + wMaxX - GROUND_SNAP_TOL);
        int z0 = (int) Math.floor(pz + wMinZ + GROUND_SNAP_TOL), z1 = (int) Math.floor(pz + wMaxZ - GROUND_SNAP_TOL);

        // floor: find topmost solid block's top surface under the footprint
        double floorY = Double.NEGATIVE_INFINITY;
        // The scan starts at the row holding the bottom face. A block the bottom has sunk into
        // therefore counts as floor, and its top becomes the target.
        int hi  = (int) Math.floor(py + wMinY);
        int lo  = hi - floorScanDepth;
        for (int bx = x0; bx <= x1; bx++)
        for (int bz = z0; bz <= z1; bz++) {
            WorldChunk chunk = cachedChunk(bx, bz);
            if (chunk == null) continue;
            // Each column uses its first solid block from the top. The highest such block over the
            // footprint wins.
            for (int by = hi; by >= lo; by--) {
                if (solidBlock(chunk, bx, by, bz)) {
                    double topy = by + 1.0;
                    if (topy > floorY) floorY = topy;
                    break;
                }
            }
        }
        // This correction only ever moves the cluster up, onto the highest floor top found.
        if (floorY != Double.NEGATIVE_INFINITY && (py + wMinY) < floorY) {
            py = floorY - wMinY;
            // Bounces below 0.5 blocks/tick are zeroed so the cluster settles
            // on the floor instead of oscillating.
            double bouncedVy = -vy * BOUNCE;
            vy = (bouncedVy < 0.5) ? 0.0 : bouncedVy;
            vx *= GROUND_FRICTION; vz *= GROUND_FRICTION;
            // A floor hit damps only X and Z spin; spin about Y is kept.
            angX *= (float) BOUNCE; angZ *= (float) BOUNCE;
        }

        // ceiling: find bottommost solid block's bottom surface above the footprint
        double top = py + wMaxY;
        double ceilY = Double.POSITIVE_INFINITY;
        for (int bx = x0; bx <= x1; bx++)
        for (int bz = z0; bz <= z1; bz++) {
            WorldChunk chunk = cachedChunk(bx, bz);
            if (chunk == null) continue;
            int startY = (int) Math.ceil(top);
            for (int by = startY; by <= startY + floorScanDepth; by++) {
                if (solidBlock(chunk, bx, by, bz)) {
                    if (by < ceilY) ceilY = by;
                    break;
                }
            }
        }
        if (ceilY != Double.POSITIVE_INFINITY && top > ceilY) {
            py = ceilY - wMaxY;
            if (vy > 0) vy = -vy * BOUNCE;
        }


        // Wall checks: for each axis, test the blocks at both faces over the footprint
        // at the current Y extent and push the cluster face to the exact block boundary.

        int y0 = (int) Math.floor(py + wMinY), y1i = (int) Math.floor(py + wMaxY);

        // The wall checks use the Y range after the floor correction above.
        resolveWallX(y0, y1i, z0, z1);
        resolveWallZ(y0, y1i, x0, x1);
    }

    private void resolveWallX(int y0, int y1, int z0, int z1) {
        double faceLeft  = px + wMinX;   // cluster's left face
        double faceRight = px + wMaxX;   // cluster's right face
        // Find the most-inner solid block face on each side.
        double pushLeft  = Double.NEGATIVE_INFINITY;  // rightmost interior of left wall
        double pushRight = Double.POSITIVE_INFINITY;   // leftmost interior of right wall
        // These are the blocks that contain each face. A solid one means that face is inside it,
        // and the face is pushed to the block's boundary.
        int bxL = (int) Math.floor(faceLeft);
        int bxR = (int) Math.floor(faceRight);
        for (int by = y0; by <= y1; by++)
        for (int bz = z0; bz <= z1; bz++) {
            // left wall check: block at bxL, face is bxL+1 (right boundary)
            WorldChunk chunkL = cachedChunk(bxL, bz);
            // solidBlock returns false for a null chunk, so unloaded columns are never walls here,
            // unlike in the sweeps.
            if (solidBlock(chunkL, bxL, by, bz)) {
                double r = bxL + 1.0;
                if (r > pushLeft) pushLeft = r;
            }
            // right wall check: block at bxR, face is bxR (left boundary)
            WorldChunk chunkR = cachedChunk(bxR, bz);
            if (solidBlock(chunkR, bxR, by, bz)) {
                double l = (double) bxR;
                if (l < pushRight) pushRight = l;
            }
        }
        if (pushLeft != Double.NEGATIVE_INFINITY && faceLeft < pushLeft) {
            px = pushLeft - wMinX;
            if (vx < 0) vx = -vx * BOUNCE;
        }
        // When both sides are blocked, this push runs last and decides px.
        if (pushRight != Double.POSITIVE_INFINITY && faceRight > pushRight) {
            px = pushRight - wMaxX;
            if (vx > 0) vx = -vx * BOUNCE;
        }
    }

    private void resolveWallZ(int y0, int y1, int x0, int x1) {
        double faceFront = pz + wMinZ;   // cluster's front face
        double faceBack  = pz + wMaxZ;   // cluster's back face
        double pushFront = Double.NEGATIVE_INFINITY;  // backmost interior of front wall
        double pushBack  = Double.POSITIVE_INFINITY;   // frontmost interior of back wall
        int bzF = (int) Math.floor(faceFront);
        int bzB = (int) Math.floor(faceBack);
        for (int by = y0; by <= y1; by++)
        for (int bx = x0; bx <= x1; bx++) {
            WorldChunk chunkF = cachedChunk(bx, bzF);
            if (solidBlock(chunkF, bx, by, bzF)) {
                double r = bzF + 1.0;
                if (r > pushFront) pushFront = r;
            }
            WorldChunk chunkB = cachedChunk(bx, bzB);
            if (solidBlock(chunkB, bx, by, bzB)) {
                double l = (double) bzB;
                if (l < pushBack) pushBack = l;
            }
        }
        if (pushFront != Double.NEGATIVE_INFINITY && faceFront < pushFront) {
            pz = pushFront - wMinZ;
            if (vz < 0) vz = -vz * BOUNCE;
        }
        if (pushBack != Double.POSITIVE_INFINITY && faceBack > pushBack) {
            pz = pushBack - wMaxZ;
            if (vz > 0) vz = -vz * BOUNCE;
        }
    }


    private static boolean solidBlock(WorldChunk chunk, int bx, int by, int bz) {
        if (chunk == null) return false;
        try {
            BlockType bt = chunk.getBlockType(bx, by, bz);
            if (bt == null) return false;
            String id = bt.getId();
            if (id == null || id.isEmpty()) return false;
            int idx = BlockType.getAssetMap().getIndex(id);
            // An index of Integer.MIN_VALUE or 0 counts as not solid, and so does any exception.
            return idx != Integer.MIN_VALUE && idx != 0;
        } catch (Throwable ignored) { return false; }
    }


    public void destroy() {
        // Mark destroyed first so in-flight ticks stop touching the cluster.
        this.destroyed = true;
        // Together with the destroyed flag, this makes the spawn check in applyEcs false.
        nextSpawnIdx = refs.length;
        ACTIVE.remove(id);
        Store<EntityStore> es;
        // Without a store the refs are still cleared, but their entities are not removed.
        try { es = world.getEntityStore().getStore(); } catch (Throwable t) { es = null; }
        for (int i = 0; i < refs.length; i++) {
            Ref<EntityStore> r = refs[i];
            if (r != null) {
                if (es != null) {
                    try { es.removeEntity(r, RemoveReason.REMOVE); } catch (Throwable ignored) {}
                }
                refs[i] = null;
            }
        }
    }

    public int getBlockCount() { return refs.length; }


    // IMPULSE: apply external force + torque at world position
    // ix/iy/iz = impulse vector, atX/atY/atZ = contact point (world coords)
    void applyImpulse(double ix, double iy, double iz,
                      double atX, double atY, double atZ) {
        vx += ix; vy += iy; vz += iz;
        vx = clampD(vx, MAX_LIN_SPEED); vy = clampD(vy, MAX_LIN_SPEED); vz = clampD(vz, MAX_LIN_SPEED);
        // Torque = r × F → delta angular velocity = (r × F) / I
        double rx = atX - px, ry = atY - py, rz = atZ - pz;
        // The torque scale shrinks as clusters get larger. Example: radius 3 gives 0.005, and any
        // radius under 1 uses 0.015.
        double ts = 0.015 / Math.max(this.boundsRadius, 1f);
        // These are the components of r × F, where r runs from the cluster origin to the contact
        // point.
        angX += (float)((ry * iz - rz * iy) * ts);
        angY += (float)((rz * ix - rx * iz) * ts);
        angZ += (float)((rx * iy - ry * ix) * ts);
        angX = clampF(angX, MAX_ANG_SPEED); angY = clampF(angY, MAX_ANG_SPEED); angZ = clampF(angZ, MAX_ANG_SPEED);
    }

    // GROUNDED CONTACT IMPULSE: the downward part of the force becomes tipping spin
    // around the contact point plus a sideways push; the rest is applied normally.
    void applyGroundedContact(double ix, double iy, double iz,
                              double contactX, double contactY, double contactZ) {
        double down = Math.min(0, iy);   // only the downward component drives rotation
        double up   = Math.max(0, iy);
        if (down < 0) {
            // Horizontal offset of the contact point from the cluster center.
            double rx = contactX - px, rz = contactZ - pz;
            double hDist = Math.sqrt(rx * rx + rz * rz);
            double torqueMag = -down * 0.6;
            // Contacts within 0.01 of the vertical center axis give no tipping and no scatter,
            // which avoids dividing by a near-zero distance.
            if (hDist > 0.01) {
                double ts = 0.015 / Math.max(this.boundsRadius, 1f);
                angX += (float)(( torqueMag * rz / hDist) * ts);   // spin X
                angZ += (float)(((-torqueMag) * rx / hDist) * ts);  // spin Z
            }
            // The downward force also pushes the mass outward, away from the center.
            double scatter = -down * 0.2;
            if (hDist > 0.01) {
                ix += scatter * rx / hDist;
                iz += scatter * rz / hDist;
            }
            // iy was negative here, so up is 0 and the whole vertical part is dropped. The scatter
            // changed ix and iz, and those still add torque below.
            iy = up;
        }
        // Normal vertical/horizontal application for the residual + upward components.
        vx += ix; vy += iy; vz += iz;
        vx = clampD(vx, MAX_LIN_SPEED); vy = clampD(vy, MAX_LIN_SPEED); vz = clampD(vz, MAX_LIN_SPEED);
        double rx = contactX - px, ry = contactY - py, rz = contactZ - pz;
        double ts = 0.015 / Math.max(this.boundsRadius, 1f);
        angX += (float)((ry * iz - rz * iy) * ts);
        angY += (float)((rz * ix - rx * iz) * ts);
        angZ += (float)((rx * iy - ry * ix) * ts);
        angX = clampF(angX, MAX_ANG_SPEED); angY = clampF(angY, MAX_ANG_SPEED); angZ = clampF(angZ, MAX_ANG_SPEED);
    }

    // INTER-CLUSTER COLLISION -- AABB overlap + minimum translation + impulse exchange.

    static void resolveCollision(FreePhysicsCluster a, FreePhysicsCluster b) {
        double aMinX = a.px + a.wMinX, aMaxX = a.px + a.wMaxX;
        double aMinY = a.py + a.wMinY, aMaxY = a.py + a.wMaxY;
        double aMinZ = a.pz + a.wMinZ, aMaxZ = a.pz + a.wMaxZ;
        double bMinX = b.px + b.wMinX, bMaxX = b.px + b.wMaxX;
        double bMinY = b.py + b.wMinY, bMaxY = b.py + b.wMaxY;
        double bMinZ = b.pz + b.wMinZ, bMaxZ = b.pz + b.wMaxZ;

        double ovX = Math.min(aMaxX, bMaxX) - Math.max(aMinX, bMinX);
        double ovY = Math.min(aMaxY, bMaxY) - Math.max(aMinY, bMinY);
        double ovZ = Math.min(aMaxZ, bMaxZ) - Math.max(aMinZ, bMinZ);
        if (ovX <= 0 || ovY <= 0 || ovZ <= 0) return;

        // MTV (Minimum Translation Vector) -- push apart along axis of least penetration.
        double nx, ny, nz, overlap;
        // On equal overlaps X wins over Y, and Y wins over Z.
        if (ovX <= ovY && ovX <= ovZ) {
            overlap = ovX;
            // The normal points from b toward a. It is chosen by comparing cluster origins, not
            // box centers, and equal origins pick +1.
            nx = (a.px < b.px) ? -1.0 : 1.0; ny = 0; nz = 0;
        } else if (ovY <= ovZ) {
            overlap = ovY;
            nx = 0; ny = (a.py < b.py) ? -1.0 : 1.0; nz = 0;
        } else {
            overlap = ovZ;
            nx = 0; ny = 0; nz = (a.pz < b.pz) ? -1.0 : 1.0;
        }

        // ELASTIC IMPULSE with fixed restitution, only while the clusters approach.
        // The impulse also produces torque about the lever arm from each center to the middle of
        // the overlap.
        double relVn = (a.vx - b.vx) * nx + (a.vy - b.vy) * ny + (a.vz - b.vz) * nz;
        // Equal masses are assumed, so each cluster takes half of (1 + restitution) times the
        // closing speed. Example: a.vx 0.4, b.vx 0 and nx -1 give relVn -0.4 and impulse 0.25,
        // leaving a.vx 0.15 and b.vx 0.25; the total stays 0.4.
        if (relVn < 0) {
            double impulse = -(1.0 + COLLISION_RESTITUTION) * relVn * 0.5;
            double ix = impulse * nx, iy = impulse * ny, iz = impulse * nz;
            a.vx += ix; a.vy += iy; a.vz += iz;
            b.vx -= ix; b.vy -= iy; b.vz -= iz;
            a.vx = clampD(a.vx, MAX_LIN_SPEED); a.vy = clampD(a.vy, MAX_LIN_SPEED); a.vz = clampD(a.vz, MAX_LIN_SPEED);
            b.vx = clampD(b.vx, MAX_LIN_SPEED); b.vy = clampD(b.vy, MAX_LIN_SPEED); b.vz = clampD(b.vz, MAX_LIN_SPEED);

            // Lever arms: from each cluster center to the middle of the overlap. B takes the
            // opposite impulse, so its arm is negated.
            double cx = (Math.max(aMinX, bMinX) + Math.min(aMaxX, bMaxX)) * 0.5;
            double cy = (Math.max(aMinY, bMinY) + Math.min(aMaxY, bMaxY)) * 0.5;
            double cz = (Math.max(aMinZ, bMinZ) + Math.min(aMaxZ, bMaxZ)) * 0.5;
            double rxA = cx - a.px, ryA = cy - a.py, rzA = cz - a.pz;
            double rxB = b.px - cx, ryB = b.py - cy, rzB = b.pz - cz;
            double torqueScaleA = 0.015 / Math.max(a.boundsRadius, 1f);
            double torqueScaleB = 0.015 / Math.max(b.boundsRadius, 1f);
            if (ny > 0) {
                // Vertical hit, A above B: only A receives torque.
                a.angX += (float)((ryA * iz - rzA * iy) * torqueScaleA);
                a.angY += (float)((rzA * ix - rxA * iz) * torqueScaleA);
                a.angZ += (float)((rxA * iy - ryA * ix) * torqueScaleA);
            } else if (ny < 0) {
                // Vertical hit, B above A: only B receives torque.
                b.angX += (float)((ryB * iz - rzB * iy) * torqueScaleB);
                b.angY += (float)((rzB * ix - rxB * iz) * torqueScaleB);
                b.angZ += (float)((rxB * iy - ryB * ix) * torqueScaleB);
            } else {
                // Horizontal hit: both clusters receive torque.
                a.angX += (float)((ryA * iz - rzA * iy) * torqueScaleA);
                a.angY += (float)((rzA * ix - rxA * iz) * torqueScaleA);
                a.angZ += (float)((rxA * iy - ryA * ix) * torqueScaleA);
                b.angX += (float)((ryB * iz - rzB * iy) * torqueScaleB);
                b.angY += (float)((rzB * ix - rxB * iz) * torqueScaleB);
                b.angZ += (float)((rxB * iy - ryB * ix) * torqueScaleB);
            }
            a.angX = clampF(a.angX, MAX_ANG_SPEED); a.angY = clampF(a.angY, MAX_ANG_SPEED); a.angZ = clampF(a.angZ, MAX_ANG_SPEED);
            b.angX = clampF(b.angX, MAX_ANG_SPEED); b.angY = clampF(b.angY, MAX_ANG_SPEED); b.angZ = clampF(b.angZ, MAX_ANG_SPEED);
        }

        // Each cluster moves at most one block per call. Example: an overlap of 0.6 gives 0.3, and
        // an overlap of 3 gives 1.
        double push = Math.min(overlap * 0.5, 1.0);
        if (ny != 0) {
            // VERTICAL: only the upper cluster is pushed, and only upward.
            a.py += Math.max(0, push * ny);
            b.py += Math.max(0, -push * ny);
        } else {
            // Horizontally both clusters move by push in opposite directions, so any overlap up to
            // 2 is removed in one call.
            a.px += push * nx; a.pz += push * nz;
            b.px -= push * nx; b.pz -= push * nz;
        }
    }

    /**
     * NaN fails both tests and is returned unchanged.
     */
    private static double clampD(double v, double max) { return v > max ? max : v < -max ? -max : v; }
    private static float  clampF(float  v, float  max) { return v > max ? max : v < -max ? -max : v; }
}
