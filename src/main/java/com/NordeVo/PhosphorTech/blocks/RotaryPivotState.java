package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.mechanical.SpinningGear;
import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.NordeVo.PhosphorTech.rotary.CaptureGroup;
import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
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
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3i;

/**
 * Rotary pivot block state, the turning sibling of LinearActuatorState. Locked onto a face (by
 * ui/RotaryPivotUIPage) and holding a capture group, it takes the group out of the world while it
 * is enabled and powered by the gear network, and turns it about the axis of the locked face,
 * shown by block entities. When it stops, the blocks are put back at the cells of the nearest
 * quarter turn and the group moves with them.
 *
 * <p>Position is resolved lazily inside tick() via the BlockStateInfo component on the same Ref.
 */
public class RotaryPivotState implements Component<ChunkStore>, TickableBlockState, SpinningGear {

    /**
     * The component type this state is stored under.
     */
    public static ComponentType<ChunkStore, RotaryPivotState> COMPONENT_TYPE;

    /** Live registry: posKey → RotaryPivotState. */
    public static final ConcurrentHashMap<String, RotaryPivotState> REGISTRY = new ConcurrentHashMap<>();

    /**
     * The actuator's face table: +X, -X, +Y, -Y, +Z, -Z. Face f and f ^ 1 are opposite, and f / 2 is
     * the axis the pivot turns about (0 = X, 1 = Y, 2 = Z).
     */
    public static final int[][] FACE_OFFSETS = LinearActuatorState.FACE_OFFSETS;

    private static final double QUARTER_TURN = Math.PI / 2.0;
    /** Part of the gap to the powered speed closed each tick, so impacts slow it for a while. */
    private static final double SPIN_UP = 0.1;

    // ── Persisted fields ──
    /** -1 means no face; nothing turns until the page locks one. */
    public int lockedFace = -1;
    /** When false the pivot is inert and puts a turning group back. */
    public volatile boolean enabled = true;
    public String captureGroupId = null;

    /**
     * Not persisted. The cleanup system sets it so that any later tick returns at once.
     */
    volatile boolean removed = false;

    /**
     * Holds the origin until resolvePosition succeeds; positionResolved tells which case applies.
     */
    public Vector3i cachedPosition = new Vector3i(0, 0, 0);
    private boolean positionResolved = false;
    /**
     * Not copied by clone, so a clone adds itself to REGISTRY on its first resolved tick.
     */
    private boolean registeredInRegistry = false;
    private volatile World cachedWorld = null;

    // ── Gear power, as the actuator gets it ──
    private volatile boolean poweredThisTick = false;
    private volatile boolean wasPoweredLastTick = false;
    private volatile double lastSpeed = 1.0;

    // ── Turning (runtime only) ──
    /** Non-null while the captured blocks are out of the world. */
    private volatile BlockGroupCapture pendingCapture = null;
    /** Storage slots in capture order, handed back on restore. */
    private int[] storageSlots = null;
    /** Face and group the current turn was started with; a change of either stops it. */
    private volatile int turnFace = -1;
    private String turnGroupId = null;
    /** Angle turned so far, in radians, and the angular speed in radians per tick. */
    private volatile double angle = 0.0;
    private volatile double angVel = 0.0;
    /** Offset and velocity of a free-physics body that carries this pivot. */
    private volatile double physOffX = 0.0, physOffY = 0.0, physOffZ = 0.0;
    private volatile double physVx = 0.0, physVy = 0.0, physVz = 0.0;
    /** Visual entity and placeholder cell of each captured block, by block index. */
    private final List<Ref<EntityStore>> animEntities = new ArrayList<>();
    private final List<Vector3i> animCells = new ArrayList<>();

    /**
     * All keys are optional. A missing LockedFace loads as -1, a missing Enabled as true and a
     * missing CaptureGroupId as null, matching the field defaults.
     */
    public static final BuilderCodec<RotaryPivotState> CODEC = BuilderCodec.builder(RotaryPivotState.class, RotaryPivotState::new)
        .append(new KeyedCodec<>("LockedFace", Codec.LONG, true),
            (s, v) -> s.lockedFace = v == null ? -1 : v.intValue(), s -> (long) s.lockedFace)
        .add()

        .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, true),
            (s, v) -> s.enabled = v == null || v, s -> s.enabled)
        .add()

        .append(new KeyedCodec<>("CaptureGroupId", Codec.STRING, true),
            (s, v) -> s.captureGroupId = v, s -> s.captureGroupId)
        .add()
        .build();

    // ── Constructor / clone ──

    public RotaryPivotState() { super(); }

    /**
     * removed, registeredInRegistry and the turning state start fresh in the copy.
     */
    private RotaryPivotState(RotaryPivotState o) {
        this.lockedFace       = o.lockedFace;
        this.enabled          = o.enabled;
        this.captureGroupId   = o.captureGroupId;
        this.cachedPosition   = new Vector3i(o.cachedPosition);
        this.positionResolved = o.positionResolved;
    }

    @Override
    public RotaryPivotState clone() { return new RotaryPivotState(this); }

    // ── TickableBlockState ──

    @Override public WorldChunk getChunk()    { return null; }
    @Override public Vector3i    getPosition() { return this.cachedPosition; }

    @Override
    public void invalidate() {
        // Nothing was registered before the position resolved.
        if (!positionResolved) return;
        REGISTRY.remove(VectorCompat.posKey(cachedPosition), this);
        GearNetwork.unregisterExact(cachedPosition, this);
    }

    // ── SpinningGear ──

    @Override
    public void receiveSpinSignal(double speed) {
        // As for the actuator: any spin signal powers the pivot, and only a positive speed
        // replaces lastSpeed.
        poweredThisTick = true;
        if (speed > 0) lastSpeed = speed;
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> arc,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> cmd) {
        if (removed) return;
        // A power signal counts for this tick and the next, as for the actuator.
        wasPoweredLastTick = poweredThisTick;
        poweredThisTick = false;
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        cachedWorld = world;

        if (!positionResolved) {
            resolvePosition(store, arc.getReferenceTo(index));
            if (!positionResolved) return;
        }

        if (!registeredInRegistry) {
            REGISTRY.put(VectorCompat.posKey(cachedPosition), this);
            GearNetwork.register(cachedPosition, this);
            registeredInRegistry = true;
        }

        boolean run = enabled && lockedFace >= 0 && captureGroupId != null
            && (wasPoweredLastTick || poweredThisTick);
        if (pendingCapture == null) {
            if (run) startTurning(world, cmd);
        } else if (run && lockedFace == turnFace && captureGroupId.equals(turnGroupId)) {
            tickTurning(world, dt);
        } else {
            // Toggled off, unpowered, relocked or cleared: the blocks go back here, where the
            // tick's command buffer can write their entities.
            stopTurning(world, cmd);
        }
    }

    /**
     * Locks the pivot to the given face. A turn in progress on another face is put back on the
     * next tick.
     */
    public void forceLock(World world, int face) {
        lockedFace = face;
        try { GearNetwork.register(cachedPosition, this); } catch (Throwable ignored) {}
    }

    /**
     * Drops the capture group and unlocks the pivot. Blocks being turned are put back at their
     * turned cells on the next tick.
     */
    public void clearGroup(World world) {
        if (captureGroupId != null) {
            try { CaptureGroupRegistry.remove(captureGroupId); }
            catch (Throwable ignored) {}
        }
        captureGroupId = null;
        lockedFace = -1;
        try { GearNetwork.unregisterExact(cachedPosition, this); } catch (Throwable ignored) {}
    }

    /** Unlocks every pivot and drops its group; turning groups go back on the next tick. */
    public static void resetAllAndClearGroups() {
        for (RotaryPivotState s : REGISTRY.values()) {
            try {
                s.clearGroup(s.cachedWorld);
            } catch (Throwable ignored) {
            }
        }
    }

    // ── Queries for FreePhysicsClusterManager ──

    public boolean isRotating() {
        return pendingCapture != null;
    }

    /**
     * Adds the current position of each turning block: its cell corner in x and z and its bottom
     * in y, so rounding x/z and flooring y gives the cell.
     */
    public void getAnimatedBlockPositions(List<double[]> out) {
        BlockGroupCapture cap = pendingCapture;
        if (cap == null) return;
        Quaternionf rot = turnRotation(angle);
        for (BlockGroupCapture.CapturedBlock b : cap.getBlocks()) {
            Vector3f r = rot.transform(new Vector3f(b.dx(), b.dy(), b.dz()));
            out.add(new double[] {
                cachedPosition.x + r.x + physOffX,
                cachedPosition.y + r.y + physOffY,
                cachedPosition.z + r.z + physOffZ });
        }
    }

    public int getBlockCount() {
        BlockGroupCapture cap = pendingCapture;
        return cap != null ? cap.getBlocks().size() : 0;
    }

    /** Squared speed of the outermost turning block plus that of a carrying body. */
    public double getEffectiveSpeedSq() {
        BlockGroupCapture cap = pendingCapture;
        double maxR2 = 0.0;
        if (cap != null) {
            int axis = turnFace / 2;
            for (BlockGroupCapture.CapturedBlock b : cap.getBlocks()) {
                // Squared distance from the turning axis.
                double r2 = axis == 0 ? b.dy() * b.dy() + b.dz() * b.dz()
                    : axis == 1 ? b.dx() * b.dx() + b.dz() * b.dz()
                    : b.dx() * b.dx() + b.dy() * b.dy();
                maxR2 = Math.max(maxR2, r2);
            }
        }
        return angVel * angVel * maxR2 + physVx * physVx + physVy * physVy + physVz * physVz;
    }

    /**
     * Velocity, in blocks per tick, of a turning block at the given position (in the frame of
     * getAnimatedBlockPositions): ω × (p − pivot) plus the carrying body's velocity.
     */
    public double[] getBlockVelocityAtPos(double x, double y, double z) {
        float[] a = turnAxis();
        double wx = a[0] * angVel, wy = a[1] * angVel, wz = a[2] * angVel;
        double dx = x - (cachedPosition.x + physOffX);
        double dy = y - (cachedPosition.y + physOffY);
        double dz = z - (cachedPosition.z + physOffZ);
        return new double[] {
            wy * dz - wz * dy + physVx,
            wz * dx - wx * dz + physVy,
            wx * dy - wy * dx + physVz };
    }

    /** A positive impulse slows the turn; the gear power speeds it up again. */
    public void receiveAngularImpulse(double impulse) {
        angVel = Math.max(0.0, angVel - impulse);
    }

    public void setPhysicsOffset(double x, double y, double z) {
        physOffX = x;
        physOffY = y;
        physOffZ = z;
    }

    public void setPhysicsVelocity(double x, double y, double z) {
        physVx = x;
        physVy = y;
        physVz = z;
    }

    // ── Turning ──

    /**
     * Captures the group (without the pivot's own cell), moves it to storage and spawns a visual,
     * a placeholder and the shadow entries for each block, as the actuator does for a stroke.
     */
    private void startTurning(World world, CommandBuffer<ChunkStore> cmd) {
        CaptureGroup group = CaptureGroupRegistry.get(captureGroupId);
        if (group == null) return;
        Set<Vector3i> captureSet = new LinkedHashSet<>();
        for (Vector3i p : group.getPositions()) {
            if (p.x == cachedPosition.x && p.y == cachedPosition.y && p.z == cachedPosition.z) continue;
            captureSet.add(p);
        }
        if (captureSet.isEmpty()) return;
        BlockGroupCapture cap = BlockGroupCapture.capture(world, cachedPosition, captureSet);
        // A group of air cells has nothing to turn; the capture is tried again next tick.
        if (cap.getBlocks().isEmpty()) return;
        cap.removeFromWorld(world, cmd);
        storageSlots = cap.moveToStorage(world, cmd);
        turnFace = lockedFace;
        turnGroupId = captureGroupId;
        angle = 0.0;
        angVel = 0.0;

        animEntities.clear();
        animCells.clear();
        Store<EntityStore> es = LinearActuatorState.getEntityStore(world);
        for (BlockGroupCapture.CapturedBlock b : cap.getBlocks()) {
            Vector3i origPos = originOf(b);
            Ref<EntityStore> ref = null;
            if (es != null) {
                Vector3f e = LinearActuatorState.indexToQuat(b.rotation()).getEulerAnglesYXZ(new Vector3f());
                ref = CompatEntitySpawn.spawnBlockVisual(es, b.visualBlockTypeId(),
                    origPos.x + 0.5, origPos.y, origPos.z + 0.5, e.x, e.y, e.z, null, true);
            }
            ShadowBlockRegistry.putEntity(ref, b.blockTypeId(), origPos, b.rotation());
            ShadowBlockRegistry.putEntityByOrigPos(origPos, ref);
            ShadowBlockRegistry.putCaptured(origPos, b);
            LinearActuatorState.placePlaceholderAt(world, origPos.x, origPos.y, origPos.z);
            ShadowBlockRegistry.put(origPos, b.blockTypeId(), origPos);
            animEntities.add(ref);
            animCells.add(origPos);
        }
        pendingCapture = cap;
        HytaleLogger.getLogger().atInfo().log("[RotaryPivot] turning %d block(s) of group %s about axis %d at %s",
            cap.getBlocks().size(), turnGroupId, turnFace / 2, cachedPosition);
    }

    /** Advances the angle at the gear speed and moves visuals, placeholders and stored states. */
    private void tickTurning(World world, float dt) {
        // A quarter turn takes STROKE_TICKS ticks at speed 1, as a one-block stroke does.
        double target = lastSpeed * QUARTER_TURN / LinearActuatorState.STROKE_TICKS;
        angVel += (target - angVel) * SPIN_UP;
        angle = (angle + angVel) % (2.0 * Math.PI);

        BlockGroupCapture cap = pendingCapture;
        List<BlockGroupCapture.CapturedBlock> blocks = cap.getBlocks();
        Quaternionf rot = turnRotation(angle);
        Store<EntityStore> es = LinearActuatorState.getEntityStore(world);
        List<Vector3i> newCells = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            Vector3f r = rot.transform(new Vector3f(b.dx(), b.dy(), b.dz()));
            double bx = cachedPosition.x + r.x + physOffX;
            double by = cachedPosition.y + r.y + physOffY;
            double bz = cachedPosition.z + r.z + physOffZ;
            Vector3i cell = new Vector3i((int) Math.round(bx), (int) Math.round(by), (int) Math.round(bz));
            newCells.add(cell);
            Vector3i origPos = originOf(b);
            Integer slot = RotaryStorageGrid.slotForOrigin(origPos);
            if (slot != null) RotaryStorageGrid.setCurrentPos(slot, cell.x, cell.y, cell.z);
            Ref<EntityStore> ref = i < animEntities.size() ? animEntities.get(i) : null;
            if (es != null && ref != null) {
                Vector3f e = new Quaternionf(rot).mul(LinearActuatorState.indexToQuat(b.rotation())).getEulerAnglesYXZ(new Vector3f());
                CompatEntitySpawn.updateEntityTransform(es, ref, bx + 0.5, by, bz + 0.5, e.x, e.y, e.z);
            }
        }
        // Old cells are all cleared before new ones are placed, so a block moving into a cell
        // another block just left keeps its placeholder.
        for (int i = 0; i < animCells.size(); i++) {
            Vector3i old = animCells.get(i);
            if (old.equals(newCells.get(i))) continue;
            LinearActuatorState.clearPlaceholderAt(world, old.x, old.y, old.z);
            ShadowBlockRegistry.remove(old);
        }
        for (int i = 0; i < animCells.size(); i++) {
            Vector3i cell = newCells.get(i);
            if (animCells.get(i).equals(cell)) continue;
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            LinearActuatorState.placePlaceholderAt(world, cell.x, cell.y, cell.z);
            ShadowBlockRegistry.put(cell, b.blockTypeId(), originOf(b));
            animCells.set(i, cell);
        }

        // Keep stored block states ticking while they turn
        RotaryStorageGrid.tickStoredBenches(world, dt);
        RotaryStorageGrid.tickStoredModdedStates(world, dt);
        RotaryStorageGrid.tickStoredBores(world, dt, lastSpeed);
    }

    /**
     * Puts the blocks back at the cells of the nearest quarter turn, turned by as many steps, and
     * moves the group with them.
     */
    private void stopTurning(World world, CommandBuffer<ChunkStore> cmd) {
        BlockGroupCapture cap = pendingCapture;
        int axis = turnFace / 2;
        int quarters = (int) Math.round(angle / QUARTER_TURN) % 4;
        List<BlockGroupCapture.CapturedBlock> blocks = cap.getBlocks();
        List<Vector3i> dest = new ArrayList<>();
        int[] destRotations = new int[blocks.size()];
        for (int i = 0; i < blocks.size(); i++) {
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            int[] d = { b.dx(), b.dy(), b.dz() };
            int rotIdx = b.rotation();
            for (int q = 0; q < quarters; q++) {
                d = BlockGroupCapture.rotate90(d[0], d[1], d[2], axis);
                rotIdx = BlockGroupCapture.rotateIndex(rotIdx, axis);
            }
            dest.add(new Vector3i(cachedPosition.x + d[0], cachedPosition.y + d[1], cachedPosition.z + d[2]));
            destRotations[i] = rotIdx;
        }

        clearTurningVisuals(world);
        try {
            cap.restoreFromStorageAtPositions(world, cmd, storageSlots != null ? storageSlots : new int[0],
                dest, destRotations);
            for (Vector3i p : dest) BlockAnimator.markRestored(p.x, p.y, p.z);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryPivot] restore failed at %s: %s", cachedPosition, t);
        }

        // The group turns with its blocks, cells that held no block included.
        CaptureGroup group = turnGroupId != null ? CaptureGroupRegistry.get(turnGroupId) : null;
        if (group != null && quarters != 0) {
            Set<Vector3i> oldPositions = new LinkedHashSet<>(group.getPositions());
            Set<Vector3i> newPositions = new LinkedHashSet<>();
            for (Vector3i p : oldPositions) {
                int[] d = { p.x - cachedPosition.x, p.y - cachedPosition.y, p.z - cachedPosition.z };
                for (int q = 0; q < quarters; q++) d = BlockGroupCapture.rotate90(d[0], d[1], d[2], axis);
                newPositions.add(new Vector3i(cachedPosition.x + d[0], cachedPosition.y + d[1],
                    cachedPosition.z + d[2]));
            }
            CaptureGroupRegistry.updatePositions(turnGroupId, oldPositions, newPositions);
        }
        HytaleLogger.getLogger().atInfo().log("[RotaryPivot] stopped at %s after %d quarter turn(s)",
            cachedPosition, quarters);

        pendingCapture = null;
        storageSlots = null;
        turnFace = -1;
        turnGroupId = null;
        angle = 0.0;
        angVel = 0.0;
    }

    /** Removes the visuals, placeholders and shadow entries of the turning blocks. */
    private void clearTurningVisuals(World world) {
        Store<EntityStore> es = LinearActuatorState.getEntityStore(world);
        for (Ref<EntityStore> ref : animEntities) {
            if (ref == null) continue;
            ShadowBlockRegistry.removeEntity(ref);
            try { if (es != null) CompatEntitySpawn.replaceBlockType(es, ref, ""); } catch (Throwable ignored) {}
        }
        animEntities.clear();
        for (Vector3i c : animCells) {
            LinearActuatorState.clearPlaceholderAt(world, c.x, c.y, c.z);
            ShadowBlockRegistry.remove(c);
        }
        animCells.clear();
        BlockGroupCapture cap = pendingCapture;
        if (cap == null) return;
        for (BlockGroupCapture.CapturedBlock b : cap.getBlocks()) {
            Vector3i origPos = originOf(b);
            ShadowBlockRegistry.removeEntityByOrigPos(origPos);
            ShadowBlockRegistry.removeCaptured(origPos);
        }
    }

    /** The cell a captured block held before the turn. */
    private Vector3i originOf(BlockGroupCapture.CapturedBlock b) {
        return new Vector3i(cachedPosition.x + b.dx(), cachedPosition.y + b.dy(), cachedPosition.z + b.dz());
    }

    /**
     * Unit axis of the turn, signed so that a quarter turn matches BlockGroupCapture.rotate90:
     * -X, +Y, +Z.
     */
    private float[] turnAxis() {
        int axis = turnFace / 2;
        return new float[] { axis == 0 ? -1f : 0f, axis == 1 ? 1f : 0f, axis == 2 ? 1f : 0f };
    }

    private Quaternionf turnRotation(double a) {
        float[] ax = turnAxis();
        return new Quaternionf().rotationAxis((float) a, ax[0], ax[1], ax[2]);
    }

    /**
     * On any failure, including a thrown exception, positionResolved stays false so the next tick
     * tries again.
     */
    private void resolvePosition(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        try {
            ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType = BlockModule.BlockStateInfo.getComponentType();
            BlockModule.BlockStateInfo bsi = store.getComponent(myRef, bsiType);
            if (bsi == null) return;
            // A fresh vector is filled and assigned only on success, so a failed fill never
            // changes cachedPosition.
            Vector3i pos = new Vector3i();
            if (bsi.fillWorldPos(store, pos)) {
                this.cachedPosition   = pos;
                this.positionResolved = true;
            }
        } catch (Throwable ignored) {}
    }
}
