package com.NordeVo.PhosphorTech.physics;

import com.NordeVo.PhosphorTech.blocks.CompatEntitySpawn;
import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3i;

/**
 * Verlet physics for the rope blocks of a captured rotary structure.
 * 
 * Deco_Rope blocks have gravity, sag between their neighbors, and anchor at the
 * structure's rigid core. Solid blocks separated from the core by rope become
 * detached endpoints that hang from the ropes. Rotating the structure carries the ropes along.
 */
public final class RopeChainPhysics {

    public static final String ROPE_STRAIGHT = "Deco_Rope";
    public static final String ROPE_DIAGONAL = "Deco_Rope_Diagonal";

    // ---- Tunables ----
    private static final double GRAVITY = 0.05;
    private static final double DAMPING = 0.98;
    private static final int ITERATIONS = 12;
    private static final double ROPE_MASS = 1.0;
    /**
     * Gives an inverse mass of 0.4 against 1.0 for rope, so endpoints take the smaller share of
     * each correction.
     */
    private static final double ENDPOINT_MASS = 2.5;
    // Collision radius of each rope link (effective diameter ~0.44).
    private static final double ROPE_HALF_SIZE = 0.22;
        private static final boolean GROUND_COLLISION_ENABLED = true;
    // Rest length of constraints between a rope link and a solid block.
    private static final double ROPE_TO_SOLID_REST = 1.5;
    private static final float ENDPOINT_ROT_BLEND = 0.25f;
    // Collision radius of detached endpoint links.
    private static final double ENDPOINT_RADIUS = 0.5;

    // Rope-vs-rope repulsion passes and the link count above which it is skipped.
        private static final int SELF_COLLISION_PASSES = 3;
    private static final int SELF_COLLISION_MAX_LINKS = 128;

    // Hysteresis for near-vertical ropes: only re-aim sideways when the link clearly leans,
    // else hold the last yaw so the endpoint doesn't spin on its axis.
    private static final double AIM_YAW_EPS = 0.35; // sideways magnitude required to re-aim
    private static final float AIM_YAW_BLEND = 0.25f;

    public static boolean isRopeBlock(String blockTypeId) {
        return ROPE_STRAIGHT.equals(blockTypeId) || ROPE_DIAGONAL.equals(blockTypeId);
    }

    // ---------- Abstract body transform ----------
    public interface BodyTransform {
        double[] toWorld(double localX, double localY, double localZ);
        /**
         * With the default rotation and center the rotation delta is always identity and the
         * center never moves, so free links are not carried with the body at all; only anchors
         * follow it, through toWorld.
         */
        default Quaternionf rotation() { return new Quaternionf(); }
        default double[] rotationCenter() { return new double[]{0,0,0}; }
    }

    // ---------- Internals ----------
    private static final int[][] FACE = {
        {1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}
    };
    
    /**
     * A simulated particle: a rope cell or a detached endpoint. x, y, z is the current position
     * and ox, oy, oz the previous one; dx, dy, dz is the cell offset from the pivot; rotation is
     * the block rotation index.
     */
    private static final class Link {
        int blockIndex;
        int dx, dy, dz;
        double x, y, z;
        double ox, oy, oz;
        double invMass;
        boolean anchor;
        boolean rope;
        int ax, ay, az;
        Quaternionf rot = new Quaternionf();
        double radius; // collision radius used for link-vs-link collision
        Ref<EntityStore> ref;
        int rotation;
        int n0 = -1, n1 = -1;         // up to 2 connected links (for tangent)
        // smoothed yaw, held when a link is nearly vertical (hysteresis)
        float lastYaw;
        // last unit aim direction, used for the render transform, self collision and ground clearance
        double lastAimX, lastAimY, lastAimZ;
        // an anchored rope's euler angles from this tick's single aimEuler call
        float[] anchorEuler;
        // Index of the anchored link whose chain this link belongs to, or -1.
        int chainRoot = -1;
    }
    
    private final List<Link> links = new ArrayList<>();
    private final List<Constraint> constraints = new ArrayList<>();
    /**
     * Holds -1 for blocks that have no link, which are the rigid core blocks.
     */
    private final int[] linkIndexOfBlock;
    private int[][] neighbors = new int[0][]; // undirected constraint adjacency (link indices)

    private boolean hasHull;
    private double hullMinX, hullMinY, hullMinZ, hullMaxX, hullMaxY, hullMaxZ;
    // Previous tick's rotation + rotation center, used to carry particle positions rigidly.
    private final Quaternionf prevRot = new Quaternionf();
    private double prevCX, prevCY, prevCZ;
    private boolean hasPrevRot;

    private int tickCount;

    private static final double HULL_COLLISION_MARGIN = 0.05;
    
    /**
     * Distance constraint between links a < b with rest length rest.
     */
    private static final class Constraint {
        int a, b; double rest;
    }
    
    private RopeChainPhysics(int blockCount) {
        this.linkIndexOfBlock = new int[blockCount];
        Arrays.fill(linkIndexOfBlock, -1);
    }

    // ---------- Build ----------
    public static RopeChainPhysics build(List<BlockGroupCapture.CapturedBlock> blocks, Vector3i pivot, List<Ref<EntityStore>> animEntities, Store<EntityStore> es) {
        int n = blocks.size();
        // Returns null when there is nothing to simulate; callers must handle null.
        if (n == 0) return null;

        boolean[] isRope = new boolean[n];
        int ropeCount = 0;
        for (int i = 0; i < n; i++) {
            isRope[i] = isRopeBlock(blocks.get(i).blockTypeId());
            if (isRope[i]) ropeCount++;
        }
        if (ropeCount == 0) return null;

        RopeChainPhysics sim = new RopeChainPhysics(n);

        Map<Long, Integer> byCell = new HashMap<>();
        for (int i = 0; i < n; i++) {
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            byCell.put(pack(b.dx(), b.dy(), b.dz()), i);
        }

        // face-connected components of the solid (non-rope) blocks
        int[] comp = new int[n];
        Arrays.fill(comp, -1);
        int numComp = 0;
        int[] compSize = new int[n];
        for (int i = 0; i < n; i++) {
            if (isRope[i] || comp[i] != -1) continue;
            int id = numComp++;
            int size = 0;
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(i); comp[i] = id;
            while (!q.isEmpty()) {
                int cur = q.poll();
                size++;
                BlockGroupCapture.CapturedBlock cb = blocks.get(cur);
                for (int[] f : FACE) {
                    Integer ni = byCell.get(pack(cb.dx() + f[0], cb.dy() + f[1], cb.dz() + f[2]));
                    if (ni == null || comp[ni] != -1 || isRope[ni]) continue;
                    comp[ni] = id; q.add(ni);
                }
            }
            compSize[id] = size;
        }
        // rigid core: the last block's component, else the largest component
        int rigidComp = comp[n - 1];
        if (rigidComp < 0) {
            int rigidSize = -1;
            for (int c = 0; c < numComp; c++)
                if (compSize[c] > rigidSize) { rigidSize = compSize[c]; rigidComp = c; }
        }

        sim.hasHull = false;
        for (int i = 0; i < n; i++) {
            if (isRope[i]) continue;
            if (comp[i] != rigidComp) continue;
            BlockGroupCapture.CapturedBlock hb = blocks.get(i);
            double hx = hb.dx(), hy = hb.dy(), hz = hb.dz();
            if (!sim.hasHull) {
                // Hull bounds are in local cell units, each cell spanning its offset to offset + 1,
                // as in the local points tick hands to toWorld.
                sim.hullMinX = hx; sim.hullMaxX = hx + 1;
                sim.hullMinY = hy; sim.hullMaxY = hy + 1;
                sim.hullMinZ = hz; sim.hullMaxZ = hz + 1;
                sim.hasHull = true;
            } else {
                sim.hullMinX = Math.min(sim.hullMinX, hx); sim.hullMaxX = Math.max(sim.hullMaxX, hx + 1);
                sim.hullMinY = Math.min(sim.hullMinY, hy); sim.hullMaxY = Math.max(sim.hullMaxY, hy + 1);
                sim.hullMinZ = Math.min(sim.hullMinZ, hz); sim.hullMaxZ = Math.max(sim.hullMaxZ, hz + 1);
            }
        }

        // for each rope block, record the first face that touches the rigid core.
        boolean[] touchesHull = new boolean[n];
        int[] hullFaceX = new int[n];
        int[] hullFaceY = new int[n];
        int[] hullFaceZ = new int[n];
        // The FACE order (+X, -X, +Y, -Y, +Z, -Z) decides which core face a rope touching several
        // core blocks is tied to.
        for (int i = 0; i < n; i++) {
            if (!isRope[i]) continue;
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            for (int[] f : FACE) {
                Integer ni = byCell.get(pack(b.dx() + f[0], b.dy() + f[1], b.dz() + f[2]));
                if (ni == null || isRope[ni]) continue;
                if (comp[ni] != rigidComp) continue;
                touchesHull[i] = true;
                hullFaceX[i] = f[0]; hullFaceY[i] = f[1]; hullFaceZ[i] = f[2];
                break;
            }
        }

        for (int i = 0; i < n; i++) {
            boolean rope = isRope[i];
            // Every non-rope block has a component, so this picks the solid blocks outside the
            // core. Core blocks get no link and stay -1 in linkIndexOfBlock.
            boolean endpoint = !rope && comp[i] != -1 && comp[i] != rigidComp;
            if (!rope && !endpoint) continue;
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            Link l = new Link();
            l.blockIndex = i;
            l.rope = rope;
                        l.dx = b.dx(); l.dy = b.dy(); l.dz = b.dz();
            // Cell center in world space: pivot plus offset plus half a block.
            l.x = l.ox = pivot.x + b.dx() + 0.5;
                        l.y = l.oy = pivot.y + b.dy() + 0.5;
                        l.z = l.oz = pivot.z + b.dz() + 0.5;
            l.invMass = rope ? (1.0 / ROPE_MASS) : (1.0 / ENDPOINT_MASS);
            l.radius = rope ? ROPE_HALF_SIZE : ENDPOINT_RADIUS;
            l.anchor = false;
            l.rotation = b.rotation();
            float[] e = indexToEulerRad(b.rotation());
            // Built as Y, then X, then Z, the same order quatToEulerYXZ decomposes.
            l.rot = new Quaternionf().rotateY(e[1]).rotateX(e[0]).rotateZ(e[2]);
            // animEntities is indexed by block index; blocks past its end are simulated but never
            // get a transform update.
            if (i < animEntities.size()) l.ref = animEntities.get(i);
            sim.linkIndexOfBlock[i] = sim.links.size();
            sim.links.add(l);
        }

        // anchor = rope link directly attached to the rigid core.
        for (Link l : sim.links) {
            if (!l.rope) continue;
            if (!touchesHull[l.blockIndex]) continue;
            // look for adjacent rope links, and whether any of them does not touch the core.
            boolean anyRope = false;
            boolean anyRopeFree = false;
            for (int dx = -1; dx <= 1 && !anyRopeFree; dx++)
                for (int dy = -1; dy <= 1 && !anyRopeFree; dy++)
                    for (int dz = -1; dz <= 1 && !anyRopeFree; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        Integer ni = byCell.get(pack(l.dx + dx, l.dy + dy, l.dz + dz));
                        if (ni == null || !isRope[ni]) continue;
                        anyRope = true;
                        if (!touchesHull[ni]) anyRopeFree = true;
                    }
            if (anyRope && !anyRopeFree) {
                if (hullFaceY[l.blockIndex] != 0) continue;
            }
            // ax, ay, az point from the rope cell toward the core cell; tick places the anchor on
            // that shared face.
            l.anchor = true;
            l.ax = hullFaceX[l.blockIndex];
            l.ay = hullFaceY[l.blockIndex];
            l.az = hullFaceZ[l.blockIndex];
        }

        // edges: rope-rope over all 26 neighbors; endpoint-endpoint (same component) and
        // rope-endpoint over faces only. track undirected neighbor lists for aim and collision.
        List<List<Integer>> adj = new ArrayList<>(sim.links.size());
        for (int i = 0; i < sim.links.size(); i++) adj.add(new ArrayList<>());
        for (Link a : sim.links) {
            int ai = a.blockIndex;
            boolean aRope = isRope[ai];
            int aLink = sim.linkIndexOfBlock[ai];
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        int manhattan = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                        Integer ni = byCell.get(pack(a.dx + dx, a.dy + dy, a.dz + dz));
                        if (ni == null) continue;
                        int bLink = sim.linkIndexOfBlock[ni];
                        if (bLink < 0) continue;
                        // Each pair is handled once, from its lower link index, so every
                        // constraint has a < b and the neighbor lists hold no duplicates. A
                        // negative index means a rigid core block, which has no link.
                        if (bLink <= aLink) continue;
                        boolean bRope = isRope[ni];
                        boolean link; double rest;
                        if (aRope && bRope) {
                            link = true;
                            // Rope steps rest at their grid length: 1 across a face, about 1.414
                            // across an edge, about 1.732 across a corner.
                            rest = Math.sqrt(dx*dx + dy*dy + dz*dz);
                        } else if (!aRope && !bRope) {
                            link = (manhattan == 1) && (comp[ai] == comp[ni]);
                            rest = (manhattan == 1) ? 1.0 : Math.sqrt(dx*dx + dy*dy + dz*dz);
                        } else {
                            link = (manhattan == 1);
                            rest = ROPE_TO_SOLID_REST;
                        }
                        if (!link) continue;
                        Constraint c = new Constraint();
                        c.a = aLink; c.b = bLink; c.rest = rest;
                        sim.constraints.add(c);
                        addNeighbor(sim.links.get(aLink), bLink);
                        addNeighbor(sim.links.get(bLink), aLink);
                        adj.get(aLink).add(bLink);
                        adj.get(bLink).add(aLink);
                    }
        }
        sim.neighbors = new int[sim.links.size()][];
        for (int i = 0; i < sim.links.size(); i++) {
            List<Integer> lst = adj.get(i);
            int[] arr = new int[lst.size()];
            for (int k = 0; k < lst.size(); k++) arr[k] = lst.get(k);
            Arrays.sort(arr);
            sim.neighbors[i] = arr;
        }

        // assign every link reachable from an anchor to that anchor's chain.
        for (int i = 0; i < sim.links.size(); i++) {
            Link a = sim.links.get(i);
            if (!a.anchor) continue;
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(i);
            sim.links.get(i).chainRoot = i;
            while (!q.isEmpty()) {
                int cur = q.poll();
                for (int nb : sim.neighbors[cur]) {
                    Link nl = sim.links.get(nb);
                    if (nl.chainRoot != -1) continue;
                    nl.chainRoot = i;
                    q.add(nb);
                }
            }
        }

        if (es != null) {
            for (Link l : sim.links) {
                if (!l.rope || l.ref == null || !l.ref.isValid()) continue;
                // Only rope entities get a box sized to ROPE_HALF_SIZE. A failure is ignored and
                // the link is still simulated.
                try { es.putComponent(l.ref, BoundingBox.getComponentType(), new BoundingBox(new Box(-ROPE_HALF_SIZE, -ROPE_HALF_SIZE, -ROPE_HALF_SIZE, ROPE_HALF_SIZE, ROPE_HALF_SIZE, ROPE_HALF_SIZE))); }
                catch (Throwable ignored) {}
            }
        }

        return sim;
    }

    private static void addNeighbor(Link l, int linkIndex) {
        // Only the first two distinct neighbors, in constraint creation order, are kept. They
        // define the tangent in aimEuler and the rope pair in orientEndpoint; any further
        // neighbors still take part in constraints and collision.
        if (l.n0 < 0) l.n0 = linkIndex;
        else if (l.n1 < 0 && l.n0 != linkIndex) l.n1 = linkIndex;
    }

    // ---------- accessors ----------
    public boolean isSimulated(int blockIndex) {
        // Returns false for core blocks and for out-of-range indices, so getWorldCenter returns
        // null for them.
        return blockIndex >= 0 && blockIndex < linkIndexOfBlock.length && linkIndexOfBlock[blockIndex] >= 0;
    }

    public double[] getWorldCenter(int blockIndex) {
        if (!isSimulated(blockIndex)) return null;
        Link l = links.get(linkIndexOfBlock[blockIndex]);
        return new double[]{ l.x, l.y, l.z };
    }

    // ---------- Tick ----------
    public void tick(World world, Store<EntityStore> es, BodyTransform body) {
        tickCount++;
        // update anchor world positions
        for (Link l : links) {
            if (!l.anchor) continue;
            // The anchor sits at the center of the face it shares with the core cell. Example: a
            // rope at cell (0,-1,0) under a core block has face (0,1,0) and maps local (0.5, 0,
            // 0.5), the top face of the rope cell. Setting ox equal to x gives anchors zero
            // velocity.
            double[] c = body.toWorld(l.dx + 0.5 + 0.5*l.ax, l.dy + 0.5 + 0.5*l.ay, l.dz + 0.5 + 0.5*l.az);
            l.ox = l.x = c[0]; l.oy = l.y = c[1]; l.oz = l.z = c[2];
        }

        // carry the free particles rigidly along with the body's rotation and translation
        // since the previous tick.
        Quaternionf curRot = body.rotation();
        double[] cc = body.rotationCenter();
        double curCX = cc[0], curCY = cc[1], curCZ = cc[2];
        // Both the position and the previous position are carried, so a rigid move never shows up
        // as velocity (x - ox) in the verlet step; moving only x would fling the ropes whenever
        // the body turns. On the first tick nothing is carried and only the reference pose is
        // recorded.
        if (hasPrevRot) {
            Quaternionf delta =
                new Quaternionf(curRot).mul(new Quaternionf(prevRot).conjugate());
            // A delta within 1e-4 of identity in every component counts as no rotation, and only
            // the center shift is applied.
            boolean pureTranslate = Math.abs(delta.w - 1f) < 1e-4f
                && Math.abs(delta.x) < 1e-4f && Math.abs(delta.y) < 1e-4f && Math.abs(delta.z) < 1e-4f;
            if (pureTranslate) {
                // shift every non-anchor particle by the center delta. skip when the center
                // didn't actually change.
                double ddx = curCX - prevCX, ddy = curCY - prevCY, ddz = curCZ - prevCZ;
                if (ddx != 0 || ddy != 0 || ddz != 0) {
                    for (Link l : links) {
                        if (l.anchor) continue;
                        l.x += ddx; l.y += ddy; l.z += ddz;
                        l.ox += ddx; l.oy += ddy; l.oz += ddz;
                    }
                }
            } else {
                for (Link l : links) {
                    if (l.anchor) continue;
                    org.joml.Vector3f v = new org.joml.Vector3f(
                        (float)(l.x - prevCX), (float)(l.y - prevCY), (float)(l.z - prevCZ));
                    delta.transform(v);
                    l.x = curCX + v.x; l.y = curCY + v.y; l.z = curCZ + v.z;
                    org.joml.Vector3f vo = new org.joml.Vector3f(
                        (float)(l.ox - prevCX), (float)(l.oy - prevCY), (float)(l.oz - prevCZ));
                    delta.transform(vo);
                    l.ox = curCX + vo.x; l.oy = curCY + vo.y; l.oz = curCZ + vo.z;
                }
            }
        }
        prevRot.set(curRot);
        prevCX = curCX; prevCY = curCY; prevCZ = curCZ;
        hasPrevRot = true;

        // verlet step
        for (Link l : links) {
            if (l.anchor) continue;
            // Velocity is implicit in x - ox, and 0.98 keeps 98% of it each tick. Gravity is
            // subtracted as a fixed displacement of 0.05 per tick.
            double vx = (l.x - l.ox) * DAMPING;
            double vy = (l.y - l.oy) * DAMPING;
            double vz = (l.z - l.oz) * DAMPING;
            l.ox = l.x; l.oy = l.y; l.oz = l.z;
            l.x += vx; l.y += vy; l.z += vz;
            l.y -= GRAVITY;
        }

        solveConstraints(ITERATIONS);
        // link<->link repulsion between non-neighbors, then a shorter re-solve of the constraints.
        selfCollide();
        solveConstraints(5); // partial re-solve to reduce squashing
        // terrain and structure hull collision
        groundClamp(world);
        hullCollide(body);

        // orient detached endpoints
        for (Link l : links) {
            if (l.rope || l.anchor) continue;
            orientEndpoint(l);
        }

        // update the cached aim and yaw of anchored ropes first, since chain links copy their yaw.
        for (Link l : links) {
            if (!l.anchor || !l.rope) continue;
            l.anchorEuler = aimEuler(l);
        }

        // send transform updates to client
        for (Link l : links) {
            if (l.ref == null || !l.ref.isValid()) continue;
            if (l.rope) {
                float[] e = l.anchor ? l.anchorEuler : aimEuler(l);
                // Chain links still run aimEuler to refresh their own aim, but their yaw is
                // replaced by the root's smoothed yaw, so a whole chain turns together.
                if (!l.anchor && l.chainRoot >= 0) {
                    // chain links share their anchor's yaw.
                    e[1] = links.get(l.chainRoot).lastYaw;
                }
                if (l.anchor && tickCount % 20 == 1) {
                    System.out.println("[RopeDbg] anchor ref=" + l.ref.getIndex() + " pos=(" + String.format("%.2f", l.x) + "," + String.format("%.2f", l.y) + "," + String.format("%.2f", l.z) + ") aim=(" + String.format("%.3f", l.lastAimX) + "," + String.format("%.3f", l.lastAimY) + "," + String.format("%.3f", l.lastAimZ) + ") euler=(p" + String.format("%.3f", e[0]) + " y" + String.format("%.3f", e[1]) + " r" + String.format("%.3f", e[2]) + ") cell=(" + l.dx + ","+l.dy+","+l.dz+") face=(" + l.ax + "," + l.ay + "," + l.az + ")");
                }
                // The entity is placed half a link along the aim, at the midpoint of the segment
                // from this link toward its neighbor.
                CompatEntitySpawn.updateEntityTransform(es, l.ref, l.x + 0.5*l.lastAimX, l.y + 0.5*l.lastAimY, l.z + 0.5*l.lastAimZ, e[0], e[1], e[2]);
            } else {
                float[] e = quatToEulerYXZ(l.rot);
                CompatEntitySpawn.updateEntityTransform(es, l.ref, l.x, l.y, l.z, e[0], e[1], e[2]);
            }
        }
    }

    // ---------- helpers ----------
    private void solveConstraints(int passes) {
        for (int iter = 0; iter < passes; iter++) {
            for (Constraint c : constraints) {
                Link a = links.get(c.a);
                Link b = links.get(c.b);
                double dx = b.x - a.x;
                double dy = b.y - a.y;
                double dz = b.z - a.z;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Coincident links give no direction to correct along, so they are left to a later
                // pass or to the self collision.
                if (dist < 1e-9) continue;
                double diff = (dist - c.rest) / dist;
                // Anchors get weight 0, so the free side moves only by its share and the error
                // closes over several passes. Example: rope-rope weights are 0.5 each; a rope
                // (invMass 1) against an endpoint (invMass 0.4) gives 0.714 and 0.286. diff is
                // positive when stretched, which pulls a toward b and b toward a.
                double wa = a.anchor ? 0 : a.invMass / (a.invMass + b.invMass);
                double wb = b.anchor ? 0 : b.invMass / (a.invMass + b.invMass);
                a.x += dx * diff * wa; a.y += dy * diff * wa; a.z += dz * diff * wa;
                b.x -= dx * diff * wb; b.y -= dy * diff * wb; b.z -= dz * diff * wb;
            }
        }
    }

    // Turns a detached endpoint so its up axis points away from the attached ropes; with two
    // ropes its X axis follows the line between them. Blends toward the target each tick.
    private void orientEndpoint(Link l) {
        int cnt = 0;
        double ux = 0, uy = 0, uz = 0;
        Vector3f p1 = null, p2 = null;
        for (int ni : new int[]{l.n0, l.n1}) {
            if (ni < 0) continue;
            Link r = links.get(ni);
            if (!r.rope) continue;
            // This is the vector from each rope to the endpoint; summing the unit vectors averages
            // the pull directions. If two ropes pull in opposite directions they cancel, and the
            // current rotation is held.
            double ddx = l.x - r.x, ddy = l.y - r.y, ddz = l.z - r.z;
            double len = Math.sqrt(ddx*ddx + ddy*ddy + ddz*ddz);
            if (len < 1e-9) continue;
            ux += ddx / len; uy += ddy / len; uz += ddz / len;
            if (p1 == null) p1 = new Vector3f((float) r.x, (float) r.y, (float) r.z);
            else if (p2 == null) p2 = new Vector3f((float) r.x, (float) r.y, (float) r.z);
            cnt++;
        }
        if (cnt == 0) return;
        double ulen = Math.sqrt(ux*ux + uy*uy + uz*uz);
        if (ulen < 1e-9) return;
        ux /= ulen; uy /= ulen; uz /= ulen;
        Vector3f up = new Vector3f((float) ux, (float) uy, (float) uz);
        Quaternionf target = null;
        if (cnt >= 2 && p1 != null && p2 != null) {
            Vector3f x = new Vector3f(p2).sub(p1);
            if (x.lengthSquared() > 1e-9) {
                x.normalize();
                double dot = x.x*ux + x.y*uy + x.z*uz;
                // The x component is removed from up so the axes are perpendicular; z = x × y
                // keeps the basis right-handed.
                Vector3f y = new Vector3f((float)(ux - x.x*dot), (float)(uy - x.y*dot), (float)(uz - x.z*dot));
                if (y.lengthSquared() > 1e-9) {
                    y.normalize();
                    Vector3f z = new Vector3f(x).cross(y);
                    target = basisToQuat(x, y, z);
                }
            }
        }
        // With one rope, or a degenerate pair, this is the smallest rotation taking +Y to up,
        // which leaves the spin around up uncontrolled.
        if (target == null) target = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), up);
        // take the shortest path
        if (l.rot.dot(target) < 0f) {
            // q and -q are the same rotation; flipping keeps the slerp on the shorter arc.
            target.x = -target.x; target.y = -target.y; target.z = -target.z; target.w = -target.w;
        }
        l.rot.slerp(target, ENDPOINT_ROT_BLEND);
        l.rot.normalize();
    }

    public void destroy() {
        // Entity refs are released here, but the entities themselves are not removed.
        for (Link l : links) { l.ref = null; }
        links.clear();
        constraints.clear();
    }

    // Rest each non-anchor link on top of a solid block below it.
    private void groundClamp(World world) {
        if (world == null) return;
        for (Link l : links) {
            if (l.anchor) continue;
            // rope links keep their downward aim length plus a small margin above the ground;
            // endpoints keep half a block.
            int cx = (int) Math.floor(l.x);
            int cz = (int) Math.floor(l.z);
            // lastAimY comes from the previous tick's aim. Example: a rope aimed straight down
            // (lastAimY -1) gets clearance 1.05. At y 65.9 its bottom is 64.85, in cell 64, and if
            // that cell is solid y is raised to 66.05.
            double clearance = l.rope ? Math.max(0.0, -l.lastAimY) + 0.05 : 0.5;
            double bottom = l.y - clearance;
            // subtract a tiny epsilon so floor-exact values (bottom exactly on a boundary) land
            // in the cell below, not the one above.
            int cy = (int) Math.floor(bottom - 1e-4);
            // Unloaded chunks and failed lookups count as not solid, so links fall through the
            // terrain there.
            if (!isSolid(world, cx, cy, cz)) continue;
            double restY = cy + 1.0 + clearance;
            // This only pushes up. Setting oy as well removes the downward velocity, so the link
            // rests instead of bouncing.
            if (l.y < restY) { l.y = restY; l.oy = l.y; }
        }
    }

    // Hull collision for free particles against the rigid core's axis-aligned bounding box,
    // defined in structure-local space.
    private void hullCollide(BodyTransform body) {
        if (!hasHull || body == null) return;
        // build the 8 corners of the local AABB and transform to world to get a world AABB.
        // this is an axis-aligned approximation of the rotated box; good enough for clamping
        // particles out of the structure interior.
        double[][] corners = {
            {hullMinX, hullMinY, hullMinZ}, {hullMaxX, hullMinY, hullMinZ},
            {hullMinX, hullMaxY, hullMinZ}, {hullMaxX, hullMaxY, hullMinZ},
            {hullMinX, hullMinY, hullMaxZ}, {hullMaxX, hullMinY, hullMaxZ},
            {hullMinX, hullMaxY, hullMaxZ}, {hullMaxX, hullMaxY, hullMaxZ}
        };
        // The world box is built to hold all 8 transformed corners, so under rotation it is larger
        // than the core itself.
        double wMinX = Double.POSITIVE_INFINITY, wMinY = Double.POSITIVE_INFINITY, wMinZ = Double.POSITIVE_INFINITY;
        double wMaxX = Double.NEGATIVE_INFINITY, wMaxY = Double.NEGATIVE_INFINITY, wMaxZ = Double.NEGATIVE_INFINITY;
        for (double[] c : corners) {
            double[] w = body.toWorld(c[0], c[1], c[2]);
            wMinX = Math.min(wMinX, w[0]); wMaxX = Math.max(wMaxX, w[0]);
            wMinY = Math.min(wMinY, w[1]); wMaxY = Math.max(wMaxY, w[1]);
            wMinZ = Math.min(wMinZ, w[2]); wMaxZ = Math.max(wMaxZ, w[2]);
        }
        double m = HULL_COLLISION_MARGIN;
        for (Link l : links) {
            if (l.anchor) continue;
            // Only particles more than the margin inside the box on all three axes are moved, and
            // they end up the margin beyond the chosen face.
            if (l.x <= wMinX + m || l.x >= wMaxX - m) continue;
            if (l.z <= wMinZ + m || l.z >= wMaxZ - m) continue;
            if (l.y <= wMinY + m || l.y >= wMaxY - m) continue;
            // particle is inside the hull: clamp to the nearest face.
            double penX = Math.min(l.x - wMinX, wMaxX - l.x);
            double penY = Math.min(l.y - wMinY, wMaxY - l.y);
            double penZ = Math.min(l.z - wMinZ, wMaxZ - l.z);
            // A particle in the lower half is pushed out sideways and is never moved vertically.
            // Only particles in the upper half can be lifted over the top face.
            if (l.y - wMinY < wMaxY - l.y) {
                // lying closer to the bottom face
                if (penX <= penZ) { l.x += (l.x - wMinX < wMaxX - l.x) ? -(penX + m) : (penX + m); }
                else { l.z += (l.z - wMinZ < wMaxZ - l.z) ? -(penZ + m) : (penZ + m); }
            } else {
                if (penY <= penX && penY <= penZ) { l.y = wMaxY + m; }
                else if (penX <= penZ) { l.x += (l.x - wMinX < wMaxX - l.x) ? -(penX + m) : (penX + m); }
                else { l.z += (l.z - wMinZ < wMaxZ - l.z) ? -(penZ + m) : (penZ + m); }
            }
        }
    }

    // Link<->link distance resolution between links that are not directly constrained.
    private void selfCollide() {
        int n = links.size();
        // cost: O(n^2) plus closest-point refinement on candidate pairs. only run when the chain is
        // small.
        if (n > SELF_COLLISION_MAX_LINKS) return;
        for (int pass = 0; pass < SELF_COLLISION_PASSES; pass++) {
        for (int i = 0; i < n; i++) {
            Link a = links.get(i);
            // each link is a segment from its position along its last aim direction.
            double a0x = a.x, a0y = a.y, a0z = a.z;
            // lastAim is from the previous tick, because aim is refreshed after collision.
            // Endpoints never go through aimEuler, so their aim stays zero and their segment is a
            // single point.
            double a1x = a.x + a.lastAimX, a1y = a.y + a.lastAimY, a1z = a.z + a.lastAimZ;
            for (int j = i + 1; j < n; j++) {
                Link b = links.get(j);
                // A link's segment runs toward its neighbor, so neighboring segments would always
                // overlap; the constraints keep those pairs apart instead.
                if (areNeighbors(i, j)) continue; // skip direct structural neighbors
                double b1x = b.x + b.lastAimX, b1y = b.y + b.lastAimY, b1z = b.z + b.lastAimZ;
                double min = a.radius + b.radius;
                double[] pa = {a0x, a0y, a0z};
                double[] pb = {b.x, b.y, b.z};
                // Alternating the closest points three times approximates the closest pair between
                // the two segments.
                for (int it = 0; it < 3; it++) {
                    closestPointOnSeg(pb, a0x, a0y, a0z, a1x, a1y, a1z, pa);
                    closestPointOnSeg(pa, b.x, b.y, b.z, b1x, b1y, b1z, pb);
                }
                double dx = pb[0] - pa[0];
                double dy = pb[1] - pa[1];
                double dz = pb[2] - pa[2];
                double dist2 = dx*dx+dy*dy+dz*dz;
                if (dist2 >= min*min) continue;
                double wa = a.anchor ? 0 : a.invMass / (a.invMass + b.invMass);
                double wb = b.anchor ? 0 : b.invMass / (a.invMass + b.invMass);
                // if the closest points coincide, push apart along Y instead of dividing by zero.
                double dist = Math.sqrt(dist2);
                if (dist < 1e-9) {
                    // The pair is pushed apart by the full sum of radii, weighted by mass, with a
                    // moving down and b moving up.
                    a.y -= min * wa; b.y += min * wb;
                } else {
                    double overlap = (min - dist) / dist;
                    a.x -= dx * overlap * wa; a.y -= dy * overlap * wa; a.z -= dz * overlap * wa;
                    b.x += dx * overlap * wb; b.y += dy * overlap * wb; b.z += dz * overlap * wb;
                }
            }
        }
        }
    }

    // closest point on segment [a0,a1] to point p, written to out. a degenerate segment
    // yields a0.
    private static void closestPointOnSeg(double[] p, double a0x, double a0y, double a0z,
                                          double a1x, double a1y, double a1z, double[] out) {
        double abx = a1x-a0x, aby = a1y-a0y, abz = a1z-a0z;
        double len2 = abx*abx + aby*aby + abz*abz;
        double t = 0;
        if (len2 > 1e-12) {
            t = ((p[0]-a0x)*abx + (p[1]-a0y)*aby + (p[2]-a0z)*abz) / len2;
            t = Math.max(0, Math.min(1, t));
        }
        out[0] = a0x + abx*t; out[1] = a0y + aby*t; out[2] = a0z + abz*t;
    }

    private boolean areNeighbors(int a, int b) {
        if (neighbors == null || a >= neighbors.length) return false;
        for (int v : neighbors[a]) if (v == b) return true;
        return false;
    }

    // ---------- aim (rope orientation) ----------
    // pitch/yaw of a rope link from its neighbors' positions, with light yaw smoothing.
    // also caches the unit aim direction on the link.
    private float[] aimEuler(Link l) {
        double ax, ay, az;
        if (l.n0 >= 0 && l.n1 >= 0) {
            // interior link: baseline from its two neighbors for a well-defined tangent.
            Link p = links.get(l.n0); Link q = links.get(l.n1);
            ax = q.x - p.x; ay = q.y - p.y; az = q.z - p.z;
        } else if (l.n0 >= 0) {
            Link p = links.get(l.n0);
            // The aim always runs from the root toward the tip: an anchor aims at its tether, and
            // a free end aims away from the particle before it.
            if (l.anchor) { ax = p.x - l.x; ay = p.y - l.y; az = p.z - l.z; } // root -> first tether particle
            else { ax = l.x - p.x; ay = l.y - p.y; az = l.z - p.z; } // previous particle -> free end
        } else {
            // no neighbors: an anchored root aims away from its core face; a free link keeps its block rotation.
            if (l.anchor) { ax = -l.ax; ay = -l.ay; az = -l.az; }
            else {
                float[] e = indexToEulerRad(l.rotation);
                // still record a unit direction for render transform continuity.
                double sp = Math.sin(e[0]), cp = Math.cos(e[0]);
                double sy = Math.sin(e[1]), cy = Math.cos(e[1]);
                // This follows the same pitch convention: rotation index 0 gives (0, 1, 0).
                l.lastAimX = sp*sy; l.lastAimY = cp; l.lastAimZ = sp*cy;
                return e;
            }
        }
        double len = Math.sqrt(ax*ax + ay*ay + az*az);
        if (len < 1e-6) {
            // coincident particles: treat as pointing straight down and keep the last yaw.
            l.lastAimX = 0; l.lastAimY = -1; l.lastAimZ = 0;
            return new float[]{0f, l.lastYaw, 0f};
        }
        double nx = ax/len, ny = ay/len, nz = az/len;
        l.lastAimX = nx; l.lastAimY = ny; l.lastAimZ = nz;
        double horiz = Math.sqrt(nx*nx + nz*nz);
        // Pitch is measured from +Y: 0 points up and π points straight down. Yaw 0 points along
        // +Z.
        float pitch = wrapPi(Math.atan2(horiz, ny));
        // hysteresis on yaw: only re-aim sideways when the link leans enough, else hold lastYaw.
        float target = (horiz > AIM_YAW_EPS) ? wrapPi(Math.atan2(nx, nz)) : l.lastYaw;
        float diff = wrapPi(target - l.lastYaw);
        // Each call moves lastYaw a quarter of the wrapped difference. lastYaw itself is not
        // wrapped.
        l.lastYaw = l.lastYaw + diff * AIM_YAW_BLEND;
        return new float[]{pitch, l.lastYaw, 0f};
    }

    // build a quaternion from three perpendicular unit axes (columns x, y, z of the rotation
    // matrix). used to orient an endpoint hanging between two ropes.
    private static Quaternionf basisToQuat(
            org.joml.Vector3f x, org.joml.Vector3f y, org.joml.Vector3f z) {
        // rotation matrix elements (column unit vectors).
        float m00 = x.x, m01 = y.x, m02 = z.x;
        float m10 = x.y, m11 = y.y, m12 = z.y;
        float m20 = x.z, m21 = y.z, m22 = z.z;
        float t = m00 + m11 + m22;
        Quaternionf q = new Quaternionf();
        // Branching on the largest of the trace and the diagonal keeps s well away from zero.
        if (t > 0f) {
            float s = (float) Math.sqrt(t + 1f) * 2f;
            q.w = 0.25f * s;
            q.x = (m21 - m12) / s;
            q.y = (m02 - m20) / s;
            q.z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q.w = (m21 - m12) / s;
            q.x = 0.25f * s;
            q.y = (m01 + m10) / s;
            q.z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q.w = (m02 - m20) / s;
            q.x = (m01 + m10) / s;
            q.y = 0.25f * s;
            q.z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q.w = (m10 - m01) / s;
            q.x = (m02 + m20) / s;
            q.y = (m12 + m21) / s;
            q.z = 0.25f * s;
        }
        return q.normalize();
    }

    // rotation quaternion -> Euler (pitch=X, yaw=Y, roll=Z) in YXZ order.
    private static float[] quatToEulerYXZ(Quaternionf q) {
        // sin(pitch) = 2*(w*x - y*z)
        float sinX = 2f * (q.w*q.x - q.y*q.z);
        // The clamp stops float drift from pushing asin out of its domain, which would give NaN.
        sinX = Math.max(-1f, Math.min(1f, sinX));
        float pitch = (float) Math.asin(sinX);
        float yaw, roll;
        // Near ±90 degrees of pitch, yaw and roll can no longer be separated.
        if (Math.abs(sinX) < 0.99999f) {
            yaw = (float) Math.atan2(2f*(q.x*q.z + q.w*q.y), 1f - 2f*(q.x*q.x + q.y*q.y));
            roll = (float) Math.atan2(2f*(q.x*q.y + q.w*q.z), 1f - 2f*(q.x*q.x + q.z*q.z));
        } else {
            // gimbal locked; fold roll into yaw.
            yaw = (float) Math.atan2(-2f*(q.x*q.z - q.w*q.y), 1f - 2f*(q.y*q.y + q.z*q.z));
            roll = 0f;
        }
        return new float[]{pitch, yaw, roll};
    }

    private static float wrapPi(double v) {
        // Java % keeps the sign of the dividend, so the result is mapped into (-π, π] here.
        double r = v % (2*Math.PI);
        if (r <= -Math.PI) r += 2*Math.PI;
        else if (r > Math.PI) r -= 2*Math.PI;
        return (float) r;
    }

    private static boolean isSolid(World world, int wx, int wy, int wz) {
        try {
            WorldChunk chunk = ChunkAccess.getChunk(world, ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null) return false;
            BlockType bt = chunk.getBlockType(wx, wy, wz);
            if (bt == null) return false;
            String id = bt.getId();
            if (id == null || id.isEmpty()) return false;
            int idx = BlockType.getAssetMap().getIndex(id);
            return idx != Integer.MIN_VALUE && idx != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private static long pack(int dx, int dy, int dz) {
        return ((long)(dx + 1_000_000) << 40) | ((long)(dy + 1_000_000) << 20) | (dz + 1_000_000);
    }

    // block rotation index -> Euler angles (pitch, yaw, roll) in radians
    private static float[] indexToEulerRad(int index) {
        return switch (index) {
            case 1 -> new float[]{0f, (float)(Math.PI/2), 0f};
            case 2 -> new float[]{0f, (float)Math.PI, 0f};
            case 3 -> new float[]{0f, (float)(3*Math.PI/2), 0f};
            case 4 -> new float[]{(float)(-Math.PI/2), 0f, 0f};
            case 5 -> new float[]{(float)(Math.PI/2), 0f, 0f};
            default -> new float[]{0f, 0f, 0f};
        };
    }
}
