package com.NordeVo.PhosphorTech.physics;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.blocks.RotaryPivotState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3i;

/**
 * Static dispatcher for the free-physics and independent-physics clusters.
 *
 * <p>Triggers the free-physics worker thread to compute the next physics step,
 * applies ECS results, ticks independent clusters, then performs cross-system
 * collisions and rotary pivot offset propagation on the calling thread.</p>
 *
 * <p>Step timing: {@link #doTick} is rate-limited to once per ~16.7 ms window
 * using {@link System#nanoTime()}, regardless of how often {@link #maybeTick}
 * is called.</p>
 */
public final class FreePhysicsClusterManager {

    private FreePhysicsClusterManager() {}

    /** Timestamp of the last completed physics step (nanoseconds). */
    private static volatile long lastTickNanos = 0L;

    /**
     * Minimum interval between consecutive physics steps in nanoseconds
     * (~1/60 s).
     */
    private static final long MIN_TICK_NS = 16666667L;

    /**
     * Called every tick.  Uses wall-clock timing to rate-limit {@link #doTick}
     * to once per {@link #MIN_TICK_NS} (~16.7 ms).
     */
    public static void maybeTick(float dt, Store<ChunkStore> chunkStore) {
        boolean anyFree  = !FreePhysicsCluster.ACTIVE.isEmpty();
        boolean anyIndep = !IndependentPhysicsCluster.ACTIVE.isEmpty();
        // With no clusters of either kind, no worker thread is started and the rate-limit clock is
        // left untouched.
        if (!anyFree && !anyIndep) return;

        // This is checked on every call, and ensureStarted also replaces a worker that has exited.
        if (anyFree)  FreePhysicsThread.ensureStarted();
        if (anyIndep) IndependentPhysicsThread.ensureStarted();

        // Only advance the physics clock once per MIN_TICK_NS wall-clock window.
        long now = System.nanoTime();
        // Calls inside the window are dropped along with their dt. The dt handed to doTick is the
        // caller's value, not the measured elapsed time. Subtracting nanoTime values stays correct
        // across overflow.
        if (now - lastTickNanos < MIN_TICK_NS) return;
        // The time is stamped before doTick, so a step that throws still uses up its window.
        lastTickNanos = now;

        doTick(dt);
    }

    /**
     * Both cluster sets are copied into arrays so removals during the tick do not disturb
     * iteration. Removed clusters are filtered later by ACTIVE checks. Collisions and pivot sync
     * run last, after ECS results are applied.
     */
    private static void doTick(float dt) {

        // ── 1. Refresh chunk caches for next compute step ─────────────────
        FreePhysicsCluster[] clusters =
                FreePhysicsCluster.ACTIVE.values().toArray(FreePhysicsCluster[]::new);
        for (FreePhysicsCluster c : clusters) {
            // Each cluster is guarded on its own so one failure does not skip the rest of the
            // tick.
            try { c.refreshChunkCache(); }
            catch (Throwable t) { System.out.println("[PhysicsClusterManager] chunk cache refresh error: " + t); }
        }

        // ── 2. Trigger thread to compute the next physics step ────────────
        if (clusters.length > 0) FreePhysicsThread.triggerTick(dt);

        // ── 3. Apply ECS results ──────────────────────────────────────────
        for (FreePhysicsCluster c : clusters) {
            // triggerTick returns without waiting, so this runs while the worker may still be
            // integrating the step it just triggered.
            try { c.applyEcs(dt); }
            catch (Throwable t) { System.out.println("[PhysicsClusterManager] applyEcs error: " + t); }
        }

        // Trigger independent physics thread, then tick independent clusters
        IndependentPhysicsCluster[] indepClusters = IndependentPhysicsCluster.ACTIVE.values().toArray(IndependentPhysicsCluster[]::new);
        // The independent worker takes no dt; only the main-thread tick(dt) below receives it.
        if (indepClusters.length > 0) {
            IndependentPhysicsThread.triggerTick();
            for (IndependentPhysicsCluster c : indepClusters) {
                try { c.tick(dt); }
                catch (Throwable t) { System.out.println("[PhysicsClusterManager] independent tick error: " + t); }
            }
        }

        // ── 4. Cross-cluster + cross-system collisions ────────────────────
        doCrossSystemCollisions(clusters, indepClusters);

        // ── 5. Rotary pivot physics propagation (forward + reverse) ──────
        propagateRotaryPhysicsOffsets(clusters);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Thread target methods
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Runs on the free-physics worker thread.
     * Integrates every active {@link FreePhysicsCluster} by one world-frame step
     * using the chunk geometry cached in step 1.
     */
    static void computeStep(float dt) {
        // The worker takes its own copy of ACTIVE, which can differ from the one doTick took on
        // the main thread.
        FreePhysicsCluster[] clusters =
                FreePhysicsCluster.ACTIVE.values().toArray(FreePhysicsCluster[]::new);

        for (FreePhysicsCluster c : clusters) {
            try { c.stepIntegrate(dt); }
            catch (Throwable t) { System.out.println("[PhysicsClusterManager] stepIntegrate error: " + t); }
        }

        // Inter-cluster collisions
        for (int i = 0; i < clusters.length; i++) {
            // A cluster can leave ACTIVE while the step runs, so every pass rechecks membership
            // against the copy.
            if (!FreePhysicsCluster.ACTIVE.containsKey(clusters[i].id)) continue;
            // Starting at i + 1 visits each unordered pair once; cost grows with the square of the
            // cluster count.
            for (int j = i + 1; j < clusters.length; j++) {
                if (!FreePhysicsCluster.ACTIVE.containsKey(clusters[j].id)) continue;
                FreePhysicsCluster.resolveCollision(clusters[i], clusters[j]);
            }
        }

        // ── Post-collision AABB resolve ─────────────────────────────────────
        // resolveCollision() can displace clusters, so re-run resolveAABB()
        // against the terrain after all collision pairs are handled.
        for (FreePhysicsCluster c : clusters) {
            if (!FreePhysicsCluster.ACTIVE.containsKey(c.id)) continue;
            try { c.resolveAABB(); }
            catch (Throwable t) { System.out.println("[PhysicsClusterManager] post-collision resolveAABB error: " + t); }
        }

        // Publish all results
        for (FreePhysicsCluster c : clusters) {
            // Clusters removed during the step are not published.
            if (!FreePhysicsCluster.ACTIVE.containsKey(c.id)) continue;
            c.publish();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Cross-system collisions  (runs on the calling tick thread)
    // ─────────────────────────────────────────────────────────────────────────

    // Bounding-sphere approximations for collisions between the physics systems
    private static void doCrossSystemCollisions(
            FreePhysicsCluster[] fpcs, IndependentPhysicsCluster[] ipcs) {

        // Every pass below uses j = -(1 + E) * relVn / (1/m1 + 1/m2), with mass measured in
        // blocks. Example: a 4-block cluster against an independent block (mass 1) with relVn -2
        // gives j = 2.5 / 1.25 = 2, so the cluster's velocity changes by 0.5 along the normal.
        final double E = 0.25; // restitution

        // ── 1. FPC bounding sphere vs each block in COLLISION_REGISTRY ──────────
        for (FreePhysicsCluster fpc : fpcs) {
            if (!FreePhysicsCluster.ACTIVE.containsKey(fpc.id)) continue;
            // fenceRead is called before every read of a cluster's position, velocity or bounds in
            // this file.
            fpc.fenceRead();
            // This is a sphere test with a 1.5-block margin beyond the cluster's bounding radius.
            double checkR = fpc.boundsRadius + 1.5;
            double checkR2 = checkR * checkR;
            double mFpc = fpc.getBlockCount();

            for (Map.Entry<Long, Long> entry : IndependentPhysicsCluster.COLLISION_REGISTRY.entrySet()) {
                long packed = entry.getKey();
                int gx = IndependentPhysicsCluster.unpackX(packed);
                int gy = IndependentPhysicsCluster.unpackY(packed);
                int gz = IndependentPhysicsCluster.unpackZ(packed);
                double bx = gx + 0.5, by = gy + 0.5, bz = gz + 0.5; // block centre

                double dx = fpc.px - bx;
                double dy = fpc.py - by;
                double dz = fpc.pz - bz;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Pairs out of range are skipped, and so are pairs whose centres coincide, since
                // that normal cannot be normalised.
                if (d2 >= checkR2 || d2 < 1e-10) continue;

                long val = entry.getValue();
                // The registry value packs the cluster id above bit 20 and the block index in the
                // low 20 bits (0 to 1048575).
                int clusterId = (int)(val >> 20);
                int blockIdx  = (int)(val & 0xFFFFF);
                IndependentPhysicsCluster ipc = IndependentPhysicsCluster.ACTIVE.get(clusterId);
                if (ipc == null) continue;

                double dist = Math.sqrt(d2);
                double nx = dx / dist, ny = dy / dist, nz = dz / dist;

                double iVx = ipc.getBlockVx(blockIdx);
                double iVy = ipc.getBlockVy(blockIdx);
                double iVz = ipc.getBlockVz(blockIdx);
                double relVn = (fpc.vx-iVx)*nx + (fpc.vy-iVy)*ny + (fpc.vz-iVz)*nz;
                // Only approaching pairs (negative normal velocity) get an impulse; separating or
                // resting contacts are left alone.
                if (relVn >= 0) continue;

                // Each independent block counts as mass 1.
                double j = -(1.0 + E) * relVn / (1.0 / mFpc + 1.0);
                double dvx = j*nx/mFpc, dvy = j*ny/mFpc, dvz = j*nz/mFpc;
                fpc.enqueueImpulse(dvx, dvy, dvz, bx, by, bz);
                // Propagate to clusters stacked on top of the one that was hit.
                propagateToStacked(fpc, dvx, dvy, dvz, fpcs);
                // The block gets the opposite impulse, unscaled since its mass is 1, narrowed to
                // float.
                ipc.enqueueCrossImpulse(blockIdx, (float)(-j*nx), (float)(-j*ny), (float)(-j*nz));
            }
        }

        // ── 2. FPC bounding sphere vs LinearActuatorState in free-physics ─────────
        for (FreePhysicsCluster fpc : fpcs) {
            if (!FreePhysicsCluster.ACTIVE.containsKey(fpc.id)) continue;
            fpc.fenceRead();
            double mFpc = fpc.getBlockCount();
            for (LinearActuatorState la : LinearActuatorState.PHYSICS_ACTIVE.values()) {
                if (!la.isInFreePhysics()) continue;
                double lcx = la.physComX(), lcy = la.physComY(), lcz = la.physComZ();
                double dx = fpc.px - lcx;
                double dy = fpc.py - lcy;
                double dz = fpc.pz - lcz;
                double d2 = dx*dx + dy*dy + dz*dz;
                double mLa = la.physBlockCount();
                // The actuator's radius is approximated as sqrt(block count) + 0.5, so 9 blocks
                // gives 3.5; this is added to the cluster's radius.
                double minD = fpc.boundsRadius + Math.sqrt(mLa) + 0.5;
                if (d2 >= minD*minD || d2 < 1e-10) continue;

                double dist = Math.sqrt(d2);
                double nx = dx/dist, ny = dy/dist, nz = dz/dist;
                double relVn = (fpc.vx-la.getPhysVx())*nx + (fpc.vy-la.getPhysVy())*ny + (fpc.vz-la.getPhysVz())*nz;
                if (relVn >= 0) continue;
                double j = -(1.0 + E) * relVn / (1.0/mFpc + 1.0/mLa);

                // FPC direct velocity change
                double dvx = j*nx/mFpc, dvy = j*ny/mFpc, dvz = j*nz/mFpc;
                fpc.enqueueImpulse(dvx, dvy, dvz, lcx, lcy, lcz);
                propagateToStacked(fpc, dvx, dvy, dvz, fpcs);
                // Actuator receives the opposite impulse
                la.applyExternalImpulse(-j*nx/mLa, -j*ny/mLa, -j*nz/mLa);
            }
        }

        // ── 3. LinearActuatorState free-physics vs blocks in COLLISION_REGISTRY
        // Actuator-vs-FPC is already handled by pass 2 above.
        for (LinearActuatorState la : LinearActuatorState.PHYSICS_ACTIVE.values()) {
            if (!la.isInFreePhysics()) continue;
            double lcx = la.physComX(), lcy = la.physComY(), lcz = la.physComZ();
            double mLa = la.physBlockCount();
            // Together with the +1.0 in the range test, the reach is sqrt(mLa) + 2.5; 4 blocks
            // reach 4.5 from the block centre.
            double lRadius = Math.sqrt(mLa) + 0.5 + 1.0;
            double laVx = la.getPhysVx();
            double laVy = la.getPhysVy();
            double laVz = la.getPhysVz();

            for (Map.Entry<Long, Long> entry : IndependentPhysicsCluster.COLLISION_REGISTRY.entrySet()) {
                long packed = entry.getKey();
                int gx = IndependentPhysicsCluster.unpackX(packed);
                int gy = IndependentPhysicsCluster.unpackY(packed);
                int gz = IndependentPhysicsCluster.unpackZ(packed);
                double bx = gx + 0.5, by = gy + 0.5, bz = gz + 0.5;

                double dx = lcx - bx;
                double dy = lcy - by;
                double dz = lcz - bz;
                double d2 = dx*dx + dy*dy + dz*dz;
                if (d2 >= (lRadius+1.0)*(lRadius+1.0) || d2 < 1e-10) continue;

                long val = entry.getValue();
                int clusterId = (int)(val >> 20);
                int blockIdx  = (int)(val & 0xFFFFF);
                IndependentPhysicsCluster ipc = IndependentPhysicsCluster.ACTIVE.get(clusterId);
                if (ipc == null) continue;

                double dist = Math.sqrt(d2);
                double nx = dx/dist, ny = dy/dist, nz = dz/dist;
                double iVx = ipc.getBlockVx(blockIdx);
                double iVy = ipc.getBlockVy(blockIdx);
                double iVz = ipc.getBlockVz(blockIdx);
                double relVn = (laVx-iVx)*nx + (laVy-iVy)*ny + (laVz-iVz)*nz;
                if (relVn >= 0) continue;
                // The normal points from the block to the actuator, so the actuator takes +j/mLa
                // and the block takes -j.
                double j = -(1.0 + E) * relVn / (1.0/mLa + 1.0);
                // Actuator and the independent block receive opposite impulses
                la.applyExternalImpulse(j*nx/mLa, j*ny/mLa, j*nz/mLa);
                ipc.enqueueCrossImpulse(blockIdx, (float)(-j*nx), (float)(-j*ny), (float)(-j*nz));
            }
        }

        // ── 4. RotaryPivotState animated blocks vs independent blocks and FPC ────
        List<double[]> rpPos = new ArrayList<>();
        for (RotaryPivotState rp : RotaryPivotState.REGISTRY.values()) {
            if (!rp.isRotating()) continue;
            // One list is shared by all pivots, so it is emptied before each fill; otherwise
            // blocks from earlier pivots would be tested again.
            rpPos.clear();
            rp.getAnimatedBlockPositions(rpPos);
            // The pivot's block count serves as its mass in both 4a and 4b.
            int rpN = rp.getBlockCount();
            double rpSpeedSq = rp.getEffectiveSpeedSq();
            double rpSpeed   = Math.sqrt(rpSpeedSq);

            for (double[] bpos : rpPos) {
                double bx = bpos[0], by = bpos[1], bz = bpos[2];

                // ── 4a. Rotary-pivot block vs independent-physics blocks ───────
                // Velocity of this specific animated block.
                double[] rpVel = rp.getBlockVelocityAtPos(bx, by, bz);
                double rpBlockSpeed = Math.sqrt(rpVel[0]*rpVel[0] + rpVel[1]*rpVel[1] + rpVel[2]*rpVel[2]);

                // For the cell lookup, x and z round to nearest (3.4 → 3, 3.6 → 4) while y floors
                // (3.9 → 3).
                int gx = (int)Math.floor(bx + 0.5);
                int gy = (int)Math.floor(by);
                int gz = (int)Math.floor(bz + 0.5);
                long key = IndependentPhysicsCluster.packStatic(gx, gy, gz);
                Long ipcVal = IndependentPhysicsCluster.COLLISION_REGISTRY.get(key);
                // A block with no speed has no direction of motion and is skipped.
                if (ipcVal != null && rpBlockSpeed > 1e-10) {
                    int clusterId = (int)(ipcVal >> 20);
                    int blockIdx  = (int)(ipcVal & 0xFFFFF);
                    IndependentPhysicsCluster ipc = IndependentPhysicsCluster.ACTIVE.get(clusterId);
                    if (ipc != null) {
                        double iVx = ipc.getBlockVx(blockIdx);
                        double iVy = ipc.getBlockVy(blockIdx);
                        double iVz = ipc.getBlockVz(blockIdx);
                        // Normal along the rotary block's direction of motion
                        double nnx = rpVel[0] / rpBlockSpeed;
                        double nny = rpVel[1] / rpBlockSpeed;
                        double nnz = rpVel[2] / rpBlockSpeed;
                        // This is measured along the rotary block's motion. It is negative when
                        // the rotary block is closing on the independent block.
                        double relVn = (iVx - rpVel[0])*nnx + (iVy - rpVel[1])*nny + (iVz - rpVel[2])*nnz;
                        if (relVn < 0) {
                            // The independent block has mass 1 and the pivot has mass rpN. A
                            // positive j pushes the block along the rotary motion.
                            double j = -(1.0 + E) * relVn / (1.0 + 1.0 / rpN);
                            ipc.enqueueCrossImpulse(blockIdx, (float)(j*nnx), (float)(j*nny), (float)(j*nnz));
                            // Apply angular damping proportional to impact
                            rp.receiveAngularImpulse(-relVn / Math.max(rpN, 1));
                        }
                    }
                }

                // ── 4b. Rotary-pivot block vs FreePhysicsCluster bounding spheres ──────
                for (FreePhysicsCluster fpc : fpcs) {
                    if (!FreePhysicsCluster.ACTIVE.containsKey(fpc.id)) continue;
                    fpc.fenceRead();
                    double dx = fpc.px - bx;
                    double dy = fpc.py - by;
                    double dz = fpc.pz - bz;
                    double d2 = dx*dx + dy*dy + dz*dz;
                    double minD = fpc.boundsRadius + 1.0; // +1 for one block radius
                    if (d2 >= minD*minD || d2 < 1e-10) continue;

                    double mFpc = fpc.getBlockCount();
                    double dist = Math.sqrt(d2);
                    double nx = dx/dist, ny = dy/dist, nz = dz/dist;
                    double relVn = (fpc.vx - rpVel[0])*nx + (fpc.vy - rpVel[1])*ny + (fpc.vz - rpVel[2])*nz;
                    if (relVn >= 0) continue;
                    // Only the cluster's velocity changes directly; the pivot reacts through
                    // receiveAngularImpulse with |j| per block.
                    double j = -(1.0 + E) * relVn / (1.0/mFpc + 1.0/rpN);

                    // FPC receives linear kick via the FPC impulse queue
                    double dvx = j*nx/mFpc, dvy = j*ny/mFpc, dvz = j*nz/mFpc;
                    fpc.enqueueImpulse(dvx, dvy, dvz, bx, by, bz);
                    propagateToStacked(fpc, dvx, dvy, dvz, fpcs);

                    // RotaryPivotState receives angular deceleration from the linear impulse
                    rp.receiveAngularImpulse(Math.abs(j) / Math.max(rpN, 1));
                }
            }
        }
    }

    /**
     * Propagate a fraction of an impulse from {@code source} to any other FPC
     * whose bounding box sits on top of it (platform stacking).
     */
    private static void propagateToStacked(
            FreePhysicsCluster source, double dvx, double dvy, double dvz,
            FreePhysicsCluster[] fpcs) {

        // dv is a velocity change. A zero change has no direction and propagates nothing.
        double len = Math.sqrt(dvx*dvx + dvy*dvy + dvz*dvz);
        if (len < 1e-10) return;

        // Impulse direction.
        double nx = dvx / len, ny = dvy / len, nz = dvz / len;

        // AABB of source cluster.
        source.fenceRead();
        // The w* bounds are offsets from the cluster position; adding px/py/pz gives the world
        // AABB.
        double srcTop = source.py + source.wMaxY;
        double srcMinX = source.px + source.wMinX;
        double srcMaxX = source.px + source.wMaxX;
        double srcMinZ = source.pz + source.wMinZ;
        double srcMaxZ = source.pz + source.wMaxZ;

        for (FreePhysicsCluster other : fpcs) {
            if (other == source) continue;
            if (!FreePhysicsCluster.ACTIVE.containsKey(other.id)) continue;
            other.fenceRead();

            // Other must be at or just above the source's top face.
            double othBot = other.py + other.wMinY;
            // The other cluster's bottom must lie between 0.01 below and 1.0 above the source's
            // top; a top at 5.0 accepts 4.99 to 6.0.
            if (othBot > srcTop + 1.0 || othBot < srcTop - 0.01) continue;

            // XZ footprint overlap test.
            double oMinX = other.px + other.wMinX, oMaxX = other.px + other.wMaxX;
            double oMinZ = other.pz + other.wMinZ, oMaxZ = other.pz + other.wMaxZ;
            // Strict comparisons mean footprints that only touch at an edge do not count.
            if (oMaxX <= srcMinX || oMinX >= srcMaxX) continue;
            if (oMaxZ <= srcMinZ || oMinZ >= srcMaxZ) continue;

            // For example, a 0.5 velocity change gives a 0.2 boost. Every contact in a tick calls
            // this again, so boosts add up.
            double propMag = len * 0.40; // 40 % of the source impulse magnitude
            // Propagation is single-level: boosted clusters do not pass the boost on, so a third
            // cluster stacked above gets nothing.
            other.enqueueVelocityBoost(propMag * nx, propMag * ny, propMag * nz);
        }
    }

    /**
     * Sync rotary pivots that are carried by a free-physics actuator or a
     * free-physics cluster with that body's current offset and velocity.
     *
     * <p>For actuators, rotary pivots at {@code physPivot + blockOffset} get the
     * actuator's {@code physOffX/Y/Z} and velocity.  For clusters, a rotary pivot
     * matching one of the cluster's blocks gets that block's offset from the
     * pivot's grid position and the cluster's velocity.</p>
     */
    private static void propagateRotaryPhysicsOffsets(FreePhysicsCluster[] fpcs) {
        // ── 1. Sync rotary pivots from actuator state ───
        for (LinearActuatorState la : LinearActuatorState.PHYSICS_ACTIVE.values()) {
            if (!la.isInFreePhysics()) continue;
            // Both the capture and the pivot are needed to locate carried pivots.
            if (la.getPendingCapture() == null || la.getPhysPivot() == null) continue;

            double offX = la.getPhysOffX();
            double offY = la.getPhysOffY();
            double offZ = la.getPhysOffZ();
            double velX = la.getPhysVx();
            double velY = la.getPhysVy();
            double velZ = la.getPhysVz();

            for (BlockGroupCapture.CapturedBlock block : la.getPendingCapture().getBlocks()) {
                // Every pivot in the captured group receives the same actuator offset and
                // velocity.
                int wx = la.getPhysPivot().x + block.dx();
                int wy = la.getPhysPivot().y + block.dy();
                int wz = la.getPhysPivot().z + block.dz();

                // Registry keys come from VectorCompat.posKey, so lookups must build the key the
                // same way.
                RotaryPivotState rp = RotaryPivotState.REGISTRY.get(VectorCompat.posKey(new Vector3i(wx, wy, wz)));
                if (rp == null) continue;

                rp.setPhysicsOffset(offX, offY, offZ);
                rp.setPhysicsVelocity(velX, velY, velZ);
            }
        }

        // ── 2. Sync rotary pivots from FPCs that contain them ──
        for (FreePhysicsCluster fpc : fpcs) {
            if (!FreePhysicsCluster.ACTIVE.containsKey(fpc.id)) continue;
            fpc.fenceRead();

            // Compute FPC world AABB for overlap test
            double wMinX = fpc.px + fpc.wMinX, wMaxX = fpc.px + fpc.wMaxX;
            double wMinY = fpc.py + fpc.wMinY, wMaxY = fpc.py + fpc.wMaxY;
            double wMinZ = fpc.pz + fpc.wMinZ, wMaxZ = fpc.pz + fpc.wMaxZ;

            // Check each rotary pivot's block position
            for (Map.Entry<String, RotaryPivotState> entry :
                    RotaryPivotState.REGISTRY.entrySet()) {
                RotaryPivotState rp = entry.getValue();
                Vector3i rpPos = rp.cachedPosition;
                double rx = rpPos.x + 0.5, ry = rpPos.y + 0.5, rz = rpPos.z + 0.5;

                // Fast AABB overlap test
                if (rx < wMinX || rx > wMaxX || ry < wMinY || ry > wMaxY) continue;
                if (rz < wMinZ || rz > wMaxZ) continue;

                // Check if this rotary block is actually inside the FPC block array
                int n = fpc.getBlockCount();
                for (int i = 0; i < n; i++) {
                    if (!fpc.hasValidRef(i)) continue;
                    double blockWx = fpc.getBlockWorldX(i);
                    double blockWy = fpc.getBlockWorldY(i);
                    double blockWz = fpc.getBlockWorldZ(i);
                    // Block within 0.6 of the pivot's block centre on each axis
                    if (Math.abs(blockWx - rx) < 0.6
                            && Math.abs(blockWy - ry) < 0.6
                            && Math.abs(blockWz - rz) < 0.6) {
                        // This rotary pivot IS inside the physics cluster.
                        // Propagate the block's offset + the cluster's linear
                        // velocity into the rotary state.
                        double offX = blockWx - (rpPos.x + 0.5);
                        double offY = blockWy - (rpPos.y + 0.5);
                        double offZ = blockWz - (rpPos.z + 0.5);
                        // The offset is the block's displacement from the pivot's own cell centre;
                        // a block at x 10.7 against pivot cell 10 gives +0.2.
                        rp.setPhysicsOffset(offX, offY, offZ);
                        rp.setPhysicsVelocity(fpc.vx, fpc.vy, fpc.vz);
                        // The first matching block wins. Pass 2 runs after pass 1, and later
                        // clusters run after earlier ones, so the last match overwrites. A pivot
                        // with no match keeps whatever offset it already had.
                        break;
                    }
                }
            }
        }
    }
}
