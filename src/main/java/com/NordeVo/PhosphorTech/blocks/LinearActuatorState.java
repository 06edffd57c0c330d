/*
 * Implements a chunk-store block component for a linear actuator that either pushes a captured
 * group of blocks out and back along one face, or releases that group as a free rigid body with
 * gravity, buoyancy, collisions and rider steering. tick() dispatches on an integer phase. IDLE
 * looks for a neighbour to lock onto, LOCKED waits for power and chains or enters free physics,
 * EXTENDING and RETRACTING advance strokeProgress while block-visual entities and placeholder
 * blocks follow, and RESTORING puts the blocks back. The static REGISTRY and PHYSICS_ACTIVE maps,
 * keyed by position string, let other code find an actuator from a block position. In free physics
 * a single-thread scheduler re-enters the world thread every 33 ms to keep the origin chunk
 * ticking and to run tickFreePhysics when the regular tick has stalled for more than 100 ms.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.mechanical.JouleReceiver;
import com.NordeVo.PhosphorTech.mechanical.SpinningGear;
import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.NordeVo.PhosphorTech.rotary.CaptureGroup;
import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
import com.NordeVo.PhosphorTech.rotary.PlatformRiderSystem;
import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.NordeVo.PhosphorTech.ui.LinearActuatorUIPage;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.meta.state.ItemContainerBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.Ev0Mods.plugin.api.HopperSlotPolicy;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3i;

/**
 * Serves as a joule receiver and spin sink for the gear network, as an item container whose single
 * slot holds chains, and as a hopper slot policy. The block state's tick drives everything else,
 * so no movement happens until the world ticks this component at least once.
 */
public class LinearActuatorState
        implements Component<ChunkStore>, TickableBlockState, JouleReceiver, SpinningGear,
        ItemContainerBlockState, HopperSlotPolicy {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public static final double JOULES_PER_STROKE = 8.0;
    /**
     * receiveJoules clamps stored energy to this value. For example, with 30 stored and 5 offered,
     * only 2 are accepted.
     */
    public static final double JOULE_CAPACITY = 32.0;
    /**
     * Each stroke tick adds lastSpeed / (STROKE_TICKS * strokeDistance) to strokeProgress. At
     * speed 1 and distance 2, a full extension therefore takes 120 ticks, and the retraction takes
     * another 120.
     */
    public static final int STROKE_TICKS = 60;

    /**
     * Block id written into cells that moving visuals occupy and left at the actuator's cell
     * during free physics. isSolid treats it as empty, and clearPlaceholderAt removes only cells
     * holding this id, so the group does not collide with its own placeholders.
     */
    private static final String PLACEHOLDER_ID = "RotaryPivotPlaceholder";
    /**
     * Serves both as the block placed along the stroke and as the item counted in slot 0. Removal
     * and recovery refund a cell only when its block id equals this string.
     */
    public static final String CHAIN_ITEM_ID = "Deco_Iron_Chain_Small";

    /**
     * Phases are plain ints so the codec can store them as longs. tick() switches on them, and any
     * value outside 0–6 makes tick do nothing after registration.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_LOCKED = 1;
    private static final int PHASE_EXTENDING = 2;
    private static final int PHASE_RETRACTING = 3;
    private static final int PHASE_RESTORING_EXTEND = 4;
    private static final int PHASE_RESTORING_RETRACT = 5;
    /**
     * The one phase whose group moves as a rigid body. The codec saves it as LOCKED because the
     * body state is kept only at runtime.
     */
    private static final int PHASE_FREE_PHYSICS = 6;

    // -------------------------------------------------------------------------
    // Free-physics tuning constants
    // -------------------------------------------------------------------------

    /** Per-block buoyancy force coefficient applied vertically when fully submerged */
    private static final double BUOYANCY_PER_BLOCK = 0.055;
    /** Linear drag multiplier while submerged (applied to velocity each tick) */
    private static final double WATER_DRAG = 0.72;
    /** Angular damping while submerged (multiplied per tick to stop spinning) */
    private static final double WATER_ANG_DAMP = 0.70;

    /** Gravity per tick */
    private static final double GRAVITY = 0.05;
    /** Thrust acceleration per tick from propellers */
    private static final double THRUST = 0.08;
    /** Restitution — fraction of speed kept on bounce (0 = dead stop, 1 = perfect elastic) */
    private static final double BOUNCE_FACTOR = 0.55;
    /** Minimum speed below which an axis zeroes */
    private static final double REST_THRESHOLD = 0.002;
    /** Linear air drag — much lighter than water drag */
    private static final double LINEAR_DRAG = 0.97;
    /** Ground sliding friction — drag on horizontal velocity when grounded */
    private static final double GROUND_FRICTION = 0.82;
    /** Maximum translation speed (blocks/tick) */
    private static final double MAX_VELOCITY = 10.0;

    /** Base angular damping when airborne */
    private static final double ANGULAR_DAMPING = 0.88;
    /** Torque scale: how far off-center contacts translate to spin */
    private static final double TORQUE_SCALE = 0.04;
    /** Collision impulse → spin scale */
    private static final double COLLISION_SPIN_SCALE = 0.25;
    /** Below this angular speed the group snaps to zero spin */
    private static final double ANG_REST_THRESHOLD = 0.001;

    private static final double THRUST_SPEED = 0.20;
    private static final double ROTATION_RATE = 0.08;

    /** Max block height the group auto-steps onto (in blocks). */
    private static final double STEP_HEIGHT = 1.0;
    /** Upward velocity imparted to the group during a step-up. */
    private static final double STEP_CLIMB_VY = 0.25;
    /** Minimum horizontal speed (blocks/tick) required to attempt a step-up. */
    private static final double STEP_MIN_SPEED = 0.01;

    /**
     * Indices 0–5 are +X, −X, +Y, −Y, +Z and −Z. lockedFace, strokeFace and thruster face indices
     * all index into this array. The ballast uses index 2 and the balloon uses index 3.
     */
    public static final int[][] FACE_OFFSETS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Stays −1 until tickIdle finds a non-air neighbour. Once set, later idle scans check only
     * that face, and tickLocked seeds an empty group with the neighbour on this face.
     */
    public int lockedFace = -1;
    /**
     * Direction the stroke travels and chains are laid. It defaults to lockedFace the first time a
     * lock happens, but forceStrokeFace can set it independently. Free physics also pushes along
     * it while powered.
     */
    public int strokeFace = -1;
    /**
     * Current state-machine phase. Only tick(), the force/clear helpers and physics exit change
     * it.
     */
    public int phase = PHASE_IDLE;
    /**
     * Number of blocks a stroke travels and number of chains it needs and consumes. It also
     * divides the per-tick progress, so a longer stroke moves at the same block speed.
     */
    public int strokeDistance = 1;
    /**
     * Increased by receiveJoules up to JOULE_CAPACITY. It is persisted and reported through
     * getJoulesStored.
     */
    public double joulesStored = 0.0;
    /**
     * Id of the CaptureGroupRegistry entry listing the positions to move. It is persisted together
     * with groupPositions so reconstructGroupIfNeeded can rebuild the entry when the registry no
     * longer has it.
     */
    public String captureGroupId = null;
    /** Persisted capture group positions: "x,y,z;..." For restart reconstruction. */
    public String groupPositions = null;
    /**
     * Persisted flag that the restore, clear and exit paths reset to false.
     */
    public boolean extended = false;
    /**
     * When true, tickLocked skips the power and chain checks and calls enterFreePhysics instead of
     * starting a stroke. setFreePhysics changes it and schedules the actual transition.
     */
    public boolean freePhysics = false;
    /** When false the actuator is fully inert — does not charge or activate. */
    public boolean enabled = true;

    /**
     * One-slot container holding the chain stack. Both constructors and the codec's null fallback
     * create it with size 1, so slot 0 is the only slot read.
     */
    public SimpleItemContainer chainInventory;

    /**
     * Built in the static block below. Each field setter maps a missing value to the same default
     * the constructor would use.
     */
    public static final BuilderCodec<LinearActuatorState> CODEC;
    public static ComponentType<ChunkStore, LinearActuatorState> COMPONENT_TYPE;
    /**
     * Keyed by VectorCompat.posKey(cachedPosition). The first tick adds the entry once the
     * position is known. invalidate removes it except during free physics, and a physics exit that
     * moves the actuator removes it under the old key.
     */
    public static final ConcurrentHashMap<String, LinearActuatorState> REGISTRY = new ConcurrentHashMap<>();
    /**
     * Holds actuators from startAnimationPhys until clearAllAnimationState or a moving physics
     * exit removes the entry.
     */
    public static final ConcurrentHashMap<String, LinearActuatorState> PHYSICS_ACTIVE = new ConcurrentHashMap<>();

    /**
     * Resolves a block position to the 'pos' key used in REGISTRY.
     * Handles three cases:
     * 1. Direct lookup — blockPos IS the base position of a registered LA.
     * 2. CaptureGroup member — a block that was selected into the LA's capture
     * group. We resolve via captureGroupId.
     * 3. FREE_PHYSICS sub-block — a block in a group moving in free physics,
     * matched against its original position relative to physPivot.
     */
    public static Vector3i resolveActuatorPos(Vector3i blockPos) {
        // Case 1: the position is itself the base of a registered actuator, so the input is
        // returned as is.
        String key = VectorCompat.posKey(blockPos);
        if (REGISTRY.containsKey(key))
            return blockPos;

        // Case 2: block is in a CaptureGroup owned by an LA
        CaptureGroup cg = CaptureGroupRegistry.getAt(blockPos);
        // A capture-group member maps to whichever registered actuator holds that group id. If
        // several actuators share an id, the ConcurrentHashMap iteration order decides which one
        // wins.
        if (cg != null) {
            for (LinearActuatorState st : REGISTRY.values()) {
                if (cg.getId().equals(st.captureGroupId))
                    return st.cachedPosition;
            }
        }

        // Case 3: scan REGISTRY for actuators in FREE_PHYSICS whose captured
        // group contains blockPos
        for (LinearActuatorState st : REGISTRY.values()) {
            // Only free-physics actuators are scanned. Positions are rebuilt from physPivot plus
            // each block's dx/dy/dz, so they follow the pivot as last re-based and not the
            // fractional drift in physOff.
            if (st.phase != PHASE_FREE_PHYSICS)
                continue;
            if (st.pendingCapture == null || st.physPivot == null)
                continue;
            for (BlockGroupCapture.CapturedBlock b : st.pendingCapture.getBlocks()) {
                int wx = st.physPivot.x + b.dx();
                int wy = st.physPivot.y + b.dy();
                int wz = st.physPivot.z + b.dz();
                if (wx == blockPos.x && wy == blockPos.y && wz == blockPos.z)
                    return st.cachedPosition;
            }
        }

        // Unresolved positions come back unchanged, the same value as case 1. Callers that need to
        // know whether an actuator was found must check REGISTRY with the result.
        return blockPos;
    }

    static {
        // Integers are stored as longs and narrowed with a cast on load. Phase is written as
        // LOCKED whenever the live phase is FREE_PHYSICS, so a reload resumes locked with the
        // group back in the world. Enabled defaults to true when absent, unlike the other flags,
        // which default to false.
        CODEC = BuilderCodec.builder(LinearActuatorState.class, LinearActuatorState::new)
                .append(new KeyedCodec<>("LockedFace", Codec.LONG, true),
                        (s, v) -> s.lockedFace = v == null ? -1 : (int) v.longValue(),
                        s -> (long) s.lockedFace)
                .add()
                .append(new KeyedCodec<>("StrokeFace", Codec.LONG, true),
                        (s, v) -> s.strokeFace = v == null ? -1 : (int) v.longValue(),
                        s -> (long) s.strokeFace)
                .add()
                .append(new KeyedCodec<>("Phase", Codec.LONG, true),
                        (s, v) -> s.phase = v == null ? PHASE_IDLE : (int) v.longValue(),
                        s -> (long) (s.phase == PHASE_FREE_PHYSICS ? PHASE_LOCKED : s.phase))
                .add()
                .append(new KeyedCodec<>("StrokeDistance", Codec.LONG, true),
                        (s, v) -> s.strokeDistance = v == null ? 1 : (int) v.longValue(),
                        s -> (long) s.strokeDistance)
                .add()
                .append(new KeyedCodec<>("JoulesStored", Codec.DOUBLE, true),
                        (s, v) -> s.joulesStored = v == null ? 0.0 : v,
                        s -> s.joulesStored)
                .add()
                .append(new KeyedCodec<>("CaptureGroupId", Codec.STRING, true),
                        (s, v) -> s.captureGroupId = v,
                        s -> s.captureGroupId)
                .add()
                .append(new KeyedCodec<>("GroupPositions", Codec.STRING, true),
                        (s, v) -> s.groupPositions = v,
                        s -> s.groupPositions)
                .add()
                .append(new KeyedCodec<>("Extended", Codec.BOOLEAN, true),
                        (s, v) -> s.extended = v != null && v,
                        s -> s.extended)
                .add()
                .append(new KeyedCodec<>("FreePhysics", Codec.BOOLEAN, true),
                        (s, v) -> s.freePhysics = v != null && v, s -> s.freePhysics)
                .add()
                .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, true),
                        // v==null means old save predating this field → default to true
                        (s, v) -> s.enabled = v == null || v, s -> s.enabled)
                .add()
                .append(new KeyedCodec<>("ChainInventory", SimpleItemContainer.CODEC, true),
                        (s, v) -> s.chainInventory = v != null ? v
                                : new SimpleItemContainer((short) 1),
                        s -> s.chainInventory)
                .add()
                .build();
    }

    /**
     * Set by activate() and cleared at the start of each idle or locked tick.
     */
    volatile boolean activated = false;
    /**
     * When true, tick() returns before doing anything, including the power flag shift.
     */
    volatile boolean removed = false;
    /**
     * Set by setFreePhysics(false) while in free physics. The next tick or helper-loop pass,
     * whichever runs first on the world thread, clears it and performs the exit.
     */
    volatile boolean pendingPhysicsOff = false;
    private int physDiagTick = 0; // diagnostic counter for physics tick logging
    private int ntTypeMissLogCount = 0; // limits NonTicking type-miss warnings to 3 per instance
    /**
     * Speed from the last powered input. It scales stroke progress per tick, starts at 1.0, and is
     * overwritten only by positive speeds.
     */
    volatile double lastSpeed = 1.0;
    /**
     * Set by receiveJoules or receiveSpinSignal between ticks. tick() copies it into
     * wasPoweredLastTick and clears it, so checks that accept either flag count power that arrived
     * before or during the current tick.
     */
    volatile boolean poweredThisTick = false;
    volatile boolean wasPoweredLastTick = false;
    /**
     * Fraction from 0 to 1 of the current half-stroke. During retraction it counts up again, and t
     * is derived as 1 − progress.
     */
    volatile double strokeProgress = 0.0;
    /**
     * Cleared by restore and force paths. tickStroke then zeroes the progress on its first call
     * instead of reusing a stale value.
     */
    volatile boolean strokeProgressInited = false;
    /**
     * Number of chain blocks currently laid out along strokeFace, counting from step 1 next to the
     * actuator. Placement and removal compare their target against it.
     */
    private int chainsPlaced = 0;
    /**
     * Last t passed to tickRiders, so riders move by (t − prevAnimT) × strokeDistance each tick.
     * It is set to 1.0 when retraction begins so the first retract delta is measured from fully
     * out.
     */
    private double prevAnimT = 0.0;
    /**
     * Counts ticks up to 60 for the throttled log and UI refresh.
     */
    private int uiRefreshTick = 0;

    // -------------------------------------------------------------------------
    // Free physics state (runtime only, not persisted)
    // -------------------------------------------------------------------------
    private double physVx = 0.0, physVy = 0.0, physVz = 0.0;
    /**
     * Fractional displacement of the body from physPivot. When the rounded X or Z offset reaches 8
     * in magnitude, tickFreePhysics folds the whole part into physPivot.
     */
    private double physOffX = 0.0, physOffY = 0.0, physOffZ = 0.0;
    /**
     * Integer anchor cell from which captured blocks' dx/dy/dz are measured during physics. It is
     * package-visible so the static lookups can match sub-block positions, and it is null outside
     * physics once an exit has run.
     */
    Vector3i physPivot = null;
    /**
     * Position of group when we FIRST entered free physics — used to compute the
     * block-shift offset when we are done so blocks settle in their new world
     * positions.
     */
    private Vector3i physPivotStart = null;
    /**
     * Fractional part of the centre of mass relative to physPivot, set at entry. The default 0.5
     * is the cell centre. physComX/Y/Z add it to pivot plus drift without rotating it.
     */
    private double physComOffX = 0.5, physComOffY = 0.5, physComOffZ = 0.5;
    /**
     * Angular velocity in radians per tick. Each tick applies it to physRot as rotateX, then
     * rotateY, then rotateZ, after damping.
     */
    private double physAngX = 0.0, physAngY = 0.0, physAngZ = 0.0;

    /**
     * Recomputed each physics tick from the Y sweep and the ground probe. It gates buoyancy,
     * ground friction, the airborne gravity torque and the choice of angular damping.
     */
    private boolean physGrounded = false;
    /**
     * Group orientation as a quaternion.
     * Angular velocity is applied each tick via physRot.rotateX / rotateY / rotateZ.
     */
    private final Quaternionf physRot = new Quaternionf();
    /**
     * Head yaw of the steering rider plus a quarter turn. It is used as the vehicle root entity's
     * yaw.
     */
    private float physYaw = 0f;
    /** Were we seated last tick? */
    private boolean wasSeatedLastTick = false;
    private double cachedWishX = 0.0;
    private double cachedWishZ = 0.0;
    /** Chunk index of the actuator's own chunk while in free physics, -1 when unused. */
    private long physOriginChunkIdx = -1L;
    /**
     * Last in-memory instance of the origin chunk marked keep-loaded. It is cleared on release.
     */
    private WorldChunk physOriginChunk = null;
    /** Chunks currently held loaded for the moving group, by chunk index. */
    private final Map<Long, WorldChunk> physKeptChunks = new HashMap<>();
    /**
     * Chunk indices already requested through world.getChunk during this physics session, so each
     * missing chunk is asked for at most once until release clears the set.
     */
    private final Set<Long> physRequestedChunks = new HashSet<>();
    /**
     * Block type id per physics block index, filled in the same order as animEntities in
     * startAnimationPhys and cleared with the animation state.
     */
    private final List<String> capturedBlockTypeIds = new ArrayList<>();
    /**
     * World position of the actuator, (0,0,0) until resolved. Physics exit shifts it when the
     * group settles somewhere else, and the registry keys follow it.
     */
    public Vector3i cachedPosition = new Vector3i(0, 0, 0);
    /**
     * Captured on the first tick. shutdownCleanup, resetAllAndClearGroups and the helper loop use
     * it because they run without a tick's world.
     */
    private volatile World cachedWorld = null;
    private boolean positionResolved = false;
    /**
     * Re-read from the archetype chunk on every tick.
     */
    public volatile Ref<ChunkStore> selfRef = null;
    /**
     * Non-null while blocks are out of the world, during a stroke or physics. Its block list order
     * is the index used by animEntities, prevCoverage, blockScales and storageSlots.
     */
    BlockGroupCapture pendingCapture = null;
    /**
     * Slots returned by moveToStorage and passed back on restore. Slot i pairs with captured block
     * i, and blocks appended after the move have no slot.
     */
    private int[] storageSlots = null;

    /** Cached WASD displacement in world space, set during applySeatedPlayerThrust. Applied in tickFreePhysics. */
    private double wasdDx = 0.0, wasdDz = 0.0;
    /** Speed (blocks/tick) at full throttle. */
    private static final double FORWARD_SPEED = 0.20;
    /** Yaw rate (radians/tick) when A/D held. */
    private static final double TURN_RATE = 0.08;
    /**
     * Counts steering calls so input is logged once every 30 calls.
     */
    private int vehicleInputDiagTick = 0;

    /**
     * Fraction of a touching player's per-tick displacement added to body velocity. For example, a
     * 0.2-block step adds 0.03.
     */
    private static final double PLAYER_IMPULSE_SCALE = 0.15;
    private static final double CONTACT_MARGIN = 1.0;

    /**
     * Turns the first rider's head yaw and movement flags into steering. The yaw replaces the body
     * orientation, the move flag sets a per-tick planar displacement in wasdDx/wasdDz that
     * tickFreePhysics adds after collision, and jump or crouch clamp vertical velocity.
     * wasSeatedLastTick records whether steering ran, and tickFreePhysics uses it to suppress
     * pitch and roll spin.
     */
    private void applySeatedPlayerThrust(World world) {
        // With no rider or no body, the seated flag is dropped so normal angular motion resumes on
        // this tick.
        if (riders.isEmpty() || pendingCapture == null
                || physPivot == null) {
            wasSeatedLastTick = false;
            return;
        }
        // A missing entity store returns without touching wasSeatedLastTick, so it keeps last
        // tick's value.
        Store<EntityStore> es = getEntityStore(world);
        if (es == null)
            return;

        // The rider's head yaw steers the vehicle; movement keys drive it forward
        wasdDx = 0.0;
        wasdDz = 0.0;
        // The steering rider is whichever key the ConcurrentHashMap iterator yields first. With
        // several riders, which one steers is not tied to mount order.
        PlayerRef firstPr = riders.keySet().iterator().next();
        if (firstPr == null) {
            wasSeatedLastTick = false;
            return;
        }
        Ref<EntityStore> playerRef = PlatformRiderSystem.getEntityRef(firstPr);
        if (playerRef == null || !playerRef.isValid()) {
            wasSeatedLastTick = false;
            return;
        }

        // Without a head rotation the yaw stays 0, which still gives the body a quarter-turn
        // orientation.
        float headYaw = 0f;
        Rotation3f headRot = firstPr.getHeadRotation();
        if (headRot != null) {
            headYaw = headRot.y;
        }

        // identity() discards any accumulated pitch and roll, so a seated vehicle is held level
        // and faces where the rider looks, offset by π/2.
        physYaw = headYaw + (float) (Math.PI / 2.0);
        physRot.identity().rotateY(physYaw);

        // Poll movement/jump/crouch flags from the vehicle root entity.
        boolean[] flags = vehicleRootRef != null && vehicleRootRef.isValid()
                ? PlatformRiderSystem.readMovementFlags(es, vehicleRootRef)
                : null;
        // Indices 0, 1 and 2 of the polled array are read as move, jump and crouch. A null array,
        // from no root entity or a failed read, leaves all three false.
        boolean moving = flags != null && flags[0];
        boolean jumping = flags != null && flags[1];
        boolean crouching = flags != null && flags[2];

        // Forward movement along the current yaw
        if (moving) {
            double speed = FORWARD_SPEED; // Blocks per tick constant
            // Displacement along −physYaw at 0.20 blocks per tick. For example, physYaw 0 gives
            // (0.20, 0), and physYaw π/2 gives about (0, −0.20).
            wasdDx = Math.cos(-physYaw) * speed;
            wasdDz = Math.sin(-physYaw) * speed;
        }

        // Vertical steering using Jump and Crouch keys
        if (jumping) {
            // Jump raises vertical velocity to at least 0.25, and crouch lowers it to at most
            // −0.25. If both are held, crouch wins because it runs second.
            physVy = Math.max(physVy, 0.25);
        }
        if (crouching) {
            physVy = Math.min(physVy, -0.25);
        }

        // No spin while a player is seated
        physAngX = 0.0;
        // Clearing spin here and again in tickFreePhysics keeps rotation driven only by the
        // rider's yaw.
        physAngY = 0.0;
        physAngZ = 0.0;

        // Throttles the input log to one line per 30 steering calls.
        if (++vehicleInputDiagTick % 30 == 0) {
            HytaleLogger.getLogger().atInfo().log(
                    "[VehicleInput] headYaw=%.3f moving=%b jump=%b crouch=%b flags=%s",
                    headYaw, moving, jumping, crouching, flags == null ? "NULL" : "ok");
        }

        // Set only after the input has been applied, so every earlier return leaves the body free
        // to spin.
        wasSeatedLastTick = true;
    }

    // -------------------------------------------------------------------------
    // Vehicle root entity — the anchor riders are mounted to during free
    // physics. Spawned at the group position when entering free physics and
    // moved with the group every tick.
    // -------------------------------------------------------------------------
    private Ref<EntityStore> vehicleRootRef = null;

    // Lazy reflection cache for MountedComponent.
    private static volatile boolean mountReflResolved = false;
    private static volatile ComponentType mountedCompType = null;
    private static volatile Constructor<?> mountedEntityCtor = null;
    private static volatile Object mountControllerMinecart = null; // MountController.Minecart enum value
    private static volatile Constructor<?> rotation3fCtor = null;

    // Players currently mounted on the vehicle.
    private final ConcurrentHashMap<PlayerRef, double[]> riders = new ConcurrentHashMap<>();

    /** Spawns the root entity that riders mount to, at the group's current position. */
    private Ref<EntityStore> spawnVehicleRootEntity(Store<EntityStore> es, World world) {
        // The root entity looks like the first captured block's visual type and falls back to
        // "LinearActuator" when the list is empty or that type is null. It is placed at pivot plus
        // drift with zero rotation, and updateAnimationPhysics then moves it every tick.
        if (pendingCapture == null)
            return null;
        String rootBlockType = "LinearActuator";
        if (!pendingCapture.getBlocks().isEmpty()) {
            String firstType = pendingCapture.getBlocks().get(0).visualBlockTypeId();
            if (firstType != null)
                rootBlockType = firstType;
        }
        double sx = physPivot.x + physOffX;
        double sy = physPivot.y + physOffY;
        double sz = physPivot.z + physOffZ;
        return CompatEntitySpawn.spawnBlockVisual(es, rootBlockType, sx, sy, sz, 0f, 0f, 0f, null, true);
    }

    /**
     * Double-checked lazy resolution of the mount classes. mountReflResolved is set whether or not
     * reflection succeeds, so a failure is logged once and later calls just report false.
     */
    private static boolean ensureMountRefl() {
        if (mountReflResolved)
            return mountedCompType != null;
        synchronized (LinearActuatorState.class) {
            if (mountReflResolved)
                return mountedCompType != null;
            try {
                Class<?> mountedCls = Class.forName("com.hypixel.hytale.builtin.mounts.MountedComponent");
                Class<?> ctrlCls = Class.forName("com.hypixel.hytale.protocol.MountController");
                Class<?> rotCls = Class.forName("com.hypixel.hytale.math.vector.Rotation3f");
                mountedCompType = (ComponentType) mountedCls.getMethod("getComponentType").invoke(null);
                mountControllerMinecart = ctrlCls.getField("Minecart").get(null);
                rotation3fCtor = rotCls.getConstructor(float.class, float.class, float.class);
                mountedEntityCtor = mountedCls.getConstructor(Ref.class, rotCls, ctrlCls);
                HytaleLogger.getLogger().atInfo().log("[Vehicle] entity-mount reflection resolved OK");
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[Vehicle] entity-mount reflection failed: %s", t);
            }
            mountReflResolved = true;
        }
        return mountedCompType != null;
    }

    /** Mounts the interacting player onto the vehicle, or dismounts them if already riding. */
    public void mountPlayer(InteractionContext ctx, InteractionType type) {
        // Interacting with the vehicle toggles mounting. A player already in riders is dismounted,
        // and any other player is mounted.
        if (pendingCapture == null || physPivot == null)
            return;
        // Mounting needs the root entity, because movement input is routed to it even when the
        // player mounts a targeted block entity.
        if (vehicleRootRef == null || !vehicleRootRef.isValid()) {
            HytaleLogger.getLogger().atWarning().log(
                    "[Vehicle] mount aborted — no vehicle root entity at %s", cachedPosition);
            return;
        }
        Ref<EntityStore> entityRef = ctx.getOwningEntity();
        if (entityRef == null || !entityRef.isValid())
            return;
        CommandBuffer<EntityStore> cmd = ctx.getCommandBuffer();
        if (cmd == null)
            return;
        Store<EntityStore> es;
        try {
            es = entityRef.getStore();
        } catch (Throwable t) {
            return;
        }
        if (es == null)
            return;
        PlayerRef playerRef = es.getComponent(entityRef, PlayerRef.getComponentType());
        if (playerRef == null)
            return;
        if (!ensureMountRefl()) {
            HytaleLogger.getLogger().atWarning().log("[Vehicle] mount reflection unavailable");
            return;
        }
        // Second interaction: the rider entry and the mounted component are both removed, and a
        // failed removal is ignored.
        if (riders.containsKey(playerRef)) {
            riders.remove(playerRef);
            try {
                cmd.tryRemoveComponent(entityRef, mountedCompType);
            } catch (Throwable ignored) {
            }
            HytaleLogger.getLogger().atInfo().log("[Vehicle] dismounted rider at %s", cachedPosition);
            return;
        }
        // The player mounts the entity they targeted if it is valid, otherwise the root entity.
        Ref<EntityStore> mountTarget = ctx.getTargetEntity();
        if (mountTarget == null || !mountTarget.isValid())
            mountTarget = vehicleRootRef;
        try {
            // MountedComponent is built through the reflected (Ref, Rotation3f, MountController)
            // constructor with zero rotation and the Minecart controller value, then queued on the
            // interaction's command buffer.
            Object rot = rotation3fCtor.newInstance(0f, 0f, 0f);
            Object mounted = mountedEntityCtor.newInstance(mountTarget, rot, mountControllerMinecart);
            ((CommandBuffer) cmd).addComponent(entityRef, mountedCompType, (Component) mounted);
            riders.put(playerRef, new double[] { 0.0, 0.0, 0.0 });
            // Route the rider's movement input to the vehicle root entity
            int sinkNetId = PlatformRiderSystem.getEntityNetworkId(es, vehicleRootRef);
            // A negative network id leaves the rider mounted but without input redirected to the
            // root entity, so applySeatedPlayerThrust may read no movement flags.
            if (sinkNetId >= 0) {
                PlatformRiderSystem.setPlayerMountEntityId(es, entityRef, sinkNetId);
                PlatformRiderSystem.ensureMovementStatesComponent(es, vehicleRootRef);
            }
            HytaleLogger.getLogger().atInfo().log(
                    "[Vehicle] mounted rider to %s; input-sink netId=%d at %s",
                    mountTarget == vehicleRootRef ? "COM-anchor" : "structure-block",
                    sinkNetId, cachedPosition);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[Vehicle] mount failed: %s", t);
        }
    }

    /**
     * Empties the rider map, so on later ticks applySeatedPlayerThrust takes its no-rider path.
     */
    private void dismountAllRiders(World world) {
        if (riders.isEmpty())
            return;
        HytaleLogger.getLogger().atInfo().log(
                "[Vehicle] clearing %d rider(s) on physics end at %s", riders.size(), cachedPosition);
        riders.clear();
    }

    /**
     * Sets a flag that the next idle or locked tick clears.
     */
    public void activate() {
        activated = true;
    }

    /** Opens this actuator's page for the player. */
    public void openConfigUI(PlayerRef playerRef, Ref<EntityStore> entityRef, Store<EntityStore> store, World world) {
        // Opens the page for cachedPosition, so after a physics exit that moved the actuator it
        // opens for the new position.
        LinearActuatorUIPage.openForced(playerRef, entityRef, store, cachedPosition, world);
    }


    /**
     * Unlike resolveActuatorPos, returns the state or null and does not consult capture groups.
     * Physics sub-block matches need both pendingCapture and physPivot set, and physPivot is
     * assigned by enterFreePhysics and cleared on physics exit.
     */
    public static LinearActuatorState findOwnerOf(Vector3i blockPos) {
        for (LinearActuatorState st : REGISTRY.values()) {
            if (st.cachedPosition.x == blockPos.x &&
                    st.cachedPosition.y == blockPos.y &&
                    st.cachedPosition.z == blockPos.z)
                return st;
            // Sub-block belongs to a captured group of this actuator
            if (st.pendingCapture != null && st.physPivot != null) {
                // Compared against physPivot plus dx/dy/dz, the unrotated grid cell of each block,
                // not where its visual currently is.
                for (BlockGroupCapture.CapturedBlock b : st.pendingCapture.getBlocks()) {
                    if (st.physPivot.x + b.dx() == blockPos.x &&
                            st.physPivot.y + b.dy() == blockPos.y &&
                            st.physPivot.z + b.dz() == blockPos.z)
                        return st;
                }
            }
        }
        return null;
    }

    public boolean isInFreePhysics() {
        return phase == PHASE_FREE_PHYSICS;
    }

    /**
     * World centre of mass, computed as pivot + drift + the offset captured at entry. The offset
     * is not rotated with physRot. Returns 0 outside physics.
     */
    public double physComX() {
        return physPivot != null ? physPivot.x + physOffX + physComOffX : 0;
    }

    public double physComY() {
        return physPivot != null ? physPivot.y + physOffY + physComOffY : 0;
    }

    public double physComZ() {
        return physPivot != null ? physPivot.z + physOffZ + physComOffZ : 0;
    }

    /**
     * Reports 1 rather than 0 when no capture exists.
     */
    public int physBlockCount() {
        return pendingCapture != null ? pendingCapture.getBlocks().size() : 1;
    }

    public double getPhysVx() {
        return physVx;
    }

    public double getPhysVy() {
        return physVy;
    }

    public double getPhysVz() {
        return physVz;
    }

    public BlockGroupCapture getPendingCapture() {
        return pendingCapture;
    }

    public Vector3i getPhysPivot() {
        return physPivot;
    }

    public double getPhysOffX() {
        return physOffX;
    }

    public double getPhysOffY() {
        return physOffY;
    }

    public double getPhysOffZ() {
        return physOffZ;
    }

    /**
     * Adds linear velocity to the actuator group while in free physics.
     */
    public void applyExternalImpulse(double ix, double iy, double iz) {
        // Ignored outside free physics. No clamp is applied here, because the next tickFreePhysics
        // caps speed at MAX_VELOCITY.
        if (phase != PHASE_FREE_PHYSICS)
            return;
        physVx += ix;
        physVy += iy;
        physVz += iz;
    }

    /**
     * The base call applies THRUST once, with torque. The extra term only changes linear velocity,
     * so torque does not scale with power. For example, powerScale 2 adds another 0.08 for 0.16 in
     * total, while powerScale 0 subtracts 0.08 and cancels the push.
     */
    public void applyThrustFrom(World world, Vector3i pos, int faceIndex, float powerScale) {
        applyThrustFrom(world, pos, faceIndex);
        // Scale thrust by the given power factor
        if (powerScale != 1.0f && phase == PHASE_FREE_PHYSICS && faceIndex >= 0 && faceIndex < FACE_OFFSETS.length) {
            int[] face = FACE_OFFSETS[faceIndex];
            // The face normal is rotated into world space the same way the base call does, so the
            // extra push is parallel to the base push.
            Vector3f nozzleWorld = physRot.transform(new Vector3f(face[0], face[1], face[2]));
            // Extra force beyond the base THRUST already applied
            double extra = THRUST * (powerScale - 1.0f);
            physVx += -nozzleWorld.x * extra;
            physVy += -nozzleWorld.y * extra;
            physVz += -nozzleWorld.z * extra;
        }
    }

    /**
     * A ballast pushes the group down from its block's place, like a thruster whose nozzle faces
     * +Y; powerScale scales it as for thrusters. Does nothing outside free physics.
     */
    public void applyBallastSink(World world, Vector3i pos, float powerScale) {
        // Face 2 (+Y) means the push is −Y in the body frame.
        applyThrustFrom(world, pos, 2, powerScale);
    }

    /**
     * A balloon pushes the group up from its block's place, like a thruster whose nozzle faces -Y.
     */
    public void applyBalloonLift(World world, Vector3i pos, float powerScale) {
        // Face 3 (−Y) means the push is +Y in the body frame.
        applyThrustFrom(world, pos, 3, powerScale);
    }

    /**
     * Applies a force + torque impulse to the group from a single thruster.
     *
     * Uses the ORIGINAL world position of the thruster block to look up which
     * captured block it is, then transforms its local offset via physRot.
     *
     * The thrust force is: -THRUST * faceDirWorld.
     * The torque arm is: thrusterOffset − groupCenterOffset (both rotated).
     */
    public void applyThrustFrom(World world, Vector3i thrusterOriginalPos, int faceIndex) {
        // Requires free physics, a valid face index and a live body. Otherwise it returns before
        // changing any velocity.
        if (phase != PHASE_FREE_PHYSICS)
            return;
        if (faceIndex < 0 || faceIndex >= FACE_OFFSETS.length)
            return;
        if (physPivot == null || pendingCapture == null)
            return;

        // The face normal is in the body's own frame. transform() writes its result into the
        // vector passed in, hence the copy.
        int[] face = FACE_OFFSETS[faceIndex];
        Vector3f nozzleLocal = new Vector3f(face[0], face[1], face[2]);
        Vector3f nozzleWorld = physRot.transform(new Vector3f(nozzleLocal));

        // Thrust pushes opposite to the nozzle face
        double fx = -nozzleWorld.x * THRUST;
        double fy = -nozzleWorld.y * THRUST;
        double fz = -nozzleWorld.z * THRUST;

        // Apply to linear velocity (F = ma, m=1 abstraction)
        physVx += fx;
        physVy += fy;
        physVz += fz;

        // Push any player riding on top of the moving group along the thrust vector.
        pushPlayersOnTop(world, fx, fy, fz);

        // --- Torque ---
        List<BlockGroupCapture.CapturedBlock> blocks = pendingCapture.getBlocks();

        // Rotated center of the group, relative to the pivot
        double rComX = 0, rComY = 0, rComZ = 0;
        // Centroid of the rotated block centres relative to the pivot, without drift. Drift would
        // cancel in the arm anyway, since the thruster offset is measured in the same frame.
        for (BlockGroupCapture.CapturedBlock b : blocks) {
            Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
            physRot.transform(lv);
            rComX += lv.x;
            rComY += lv.y;
            rComZ += lv.z;
        }
        // An empty block list leaves the centroid at the origin instead of dividing by zero.
        int nb = blocks.size();
        if (nb > 0) {
            rComX /= nb;
            rComY /= nb;
            rComZ /= nb;
        }

        // Find the captured block originally at thrusterOriginalPos and take its
        // rotated offset from the pivot.
        double thrX = 0, thrY = 0, thrZ = 0;
        boolean found = false;
        // The thruster is matched by physPivot plus dx/dy/dz, so the caller's position must be the
        // grid cell relative to the current pivot. After a re-base it is not the cell where the
        // thruster sits visually.
        for (BlockGroupCapture.CapturedBlock b : blocks) {
            int origWx = physPivot.x + b.dx();
            int origWy = physPivot.y + b.dy();
            int origWz = physPivot.z + b.dz();
            if (origWx == thrusterOriginalPos.x && origWy == thrusterOriginalPos.y && origWz == thrusterOriginalPos.z) {
                Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
                physRot.transform(lv);
                thrX = lv.x;
                thrY = lv.y;
                thrZ = lv.z;
                found = true;
                break;
            }
        }
        if (!found)
            return; // thruster not belonging to this group, skip torque

        // Torque = arm × F  (cross product of (thr - rCom) with thrust vector)
        double rx = thrX - rComX, ry = thrY - rComY, rz = thrZ - rComZ;
        // Torque = arm × force. For example, an arm of (1,0,0) and a force of (0,0.08,0) give
        // torque (0,0,0.08), which the TORQUE_SCALE of 0.04 turns into physAngZ += 0.0032 rad per
        // tick.
        double torqueX = ry * fz - rz * fy;
        double torqueY = rz * fx - rx * fz;
        double torqueZ = rx * fy - ry * fx;

        // Apply as angular acceleration with a small scaling so rotation is gradual.
        physAngX += torqueX * TORQUE_SCALE;
        physAngY += torqueY * TORQUE_SCALE;
        physAngZ += torqueZ * TORQUE_SCALE;
    }

    // -------------------------------------------------------------------------
    // Codec constructor
    // -------------------------------------------------------------------------

    public LinearActuatorState() {
        // Gives the container a slot before decoding, so getItemContainer is non-null. The codec
        // replaces it when saved data is present.
        this.chainInventory = new SimpleItemContainer((short) 1);
    }

    // -------------------------------------------------------------------------
    // Clone constructor — shallow-copies the persisted fields.
    // -------------------------------------------------------------------------

    private LinearActuatorState(LinearActuatorState s) {
        this.lockedFace = s.lockedFace;
        this.strokeFace = s.strokeFace;
        this.phase = s.phase;
        this.strokeDistance = s.strokeDistance;
        this.joulesStored = s.joulesStored;
        this.captureGroupId = s.captureGroupId;
        this.groupPositions = s.groupPositions;
        this.extended = s.extended;
        this.chainInventory = s.chainInventory; // shared reference
        // selfRef, cachedWorld, cachedPosition, runtime physics state intentionally omitted
    }

    @Override
    public LinearActuatorState clone() {
        return new LinearActuatorState(this);
    }

    @Override
    public WorldChunk getChunk() {
        // Returns null instead of a chunk.
        return null;
    }

    @Override
    public Vector3i getPosition() {
        // Returns (0,0,0) until resolvePosition has succeeded on a tick.
        return cachedPosition;
    }

    @Override
    public void invalidate() {
        // Before the position is resolved nothing was registered, and the (0,0,0) key would match
        // another entry.
        if (!positionResolved)
            return;
        // Keep the REGISTRY entry while the group is in free physics.
        if (phase != PHASE_FREE_PHYSICS) {
            // The two-argument remove deletes the key only if it still maps to this instance, so a
            // newer state registered at the same position stays.
            REGISTRY.remove(VectorCompat.posKey(cachedPosition), this);
        }
        GearNetwork.unregisterExact(cachedPosition, this);
    }

    @Override
    public ItemContainer getItemContainer() {
        return chainInventory;
    }

    // Input-only (slot 0): external hoppers may insert chains but not extract.
    public int[] getHopperProtectedInputSlots() {
        return new int[] { 0 };
    }

    public int[] getHopperProtectedOutputSlots() {
        return new int[0];
    }

    // -------------------------------------------------------------------------
    // JouleReceiver
    // -------------------------------------------------------------------------
    @Override
    public double getJoulesStored() {
        return joulesStored;
    }

    @Override
    public double getJoulesCapacity() {
        return JOULE_CAPACITY;
    }

    @Override
    public double receiveJoules(double amount, double speed, boolean simulate) {
        // accepted = min(amount, capacity − stored). With simulate, the same number is returned
        // and nothing changes. At full capacity 0 is accepted, and a negative amount passes
        // straight through.
        double accepted = Math.min(amount, JOULE_CAPACITY - joulesStored);
        if (!simulate) {
            joulesStored += accepted;
            // Energy offered at speed 0 or below is stored but does not count as power for this
            // tick.
            if (speed > 0) {
                lastSpeed = speed;
                poweredThisTick = true;
            }
        }
        return accepted;
    }

    // -------------------------------------------------------------------------
    // SpinningGear
    // -------------------------------------------------------------------------
    @Override
    public void receiveSpinSignal(double speed) {
        // Any spin signal counts as power, even at speed 0. Only positive speeds replace
        // lastSpeed.
        poweredThisTick = true;
        if (speed > 0)
            lastSpeed = speed;
    }

    @Override
    public void receiveSpinSignal(double speed, int direction) {
        receiveSpinSignal(speed);
    }

    // -------------------------------------------------------------------------
    // tick()
    // -------------------------------------------------------------------------
    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> arc,
            @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> cmd) {
        // Once removed, the state neither shifts power flags nor ticks any phase.
        if (removed)
            return;
        // Power for this tick is the value gathered since the previous tick. Phase checks accept
        // either flag, so a one-tick gap in delivery does not stop a stroke.
        wasPoweredLastTick = poweredThisTick;
        poweredThisTick = false;

        World world = store.getExternalData().getWorld();
        if (world == null)
            return;
        if (cachedWorld == null)
            cachedWorld = world;
        selfRef = arc.getReferenceTo(index);

        // Registration waits until the position is known. Until then the tick returns and retries
        // on the next call.
        if (!positionResolved) {
            resolvePosition(store, selfRef);
            if (!positionResolved)
                return;
            REGISTRY.put(VectorCompat.posKey(cachedPosition), this);
            GearNetwork.register(cachedPosition, this);
            // After a load the group registry may be empty, so the group is rebuilt from the
            // persisted positions before any phase logic reads it.
            reconstructGroupIfNeeded();
        }

        // In IDLE and LOCKED the UI refreshes every 60th tick, while moving phases refresh every
        // tick. RESTORING phases do not refresh.
        switch (phase) {
            case PHASE_IDLE:
                tickIdle(world);
                tickRefreshThrottled();
                break;
            case PHASE_LOCKED:
                tickLocked(world, cmd);
                tickRefreshThrottled();
                break;
            case PHASE_EXTENDING:
                tickStroke(world, dt, true);
                LinearActuatorUIPage.tickRefresh(this, cachedPosition);
                break;
            case PHASE_RETRACTING:
                tickStroke(world, dt, false);
                LinearActuatorUIPage.tickRefresh(this, cachedPosition);
                break;
            case PHASE_RESTORING_EXTEND:
                tickRestoring(world, cmd, true);
                break;
            case PHASE_RESTORING_RETRACT:
                tickRestoring(world, cmd, false);
                break;
            case PHASE_FREE_PHYSICS:
                // A deferred exit is handled here with the tick's own command buffer. Physics does
                // not step on the exit tick.
                if (pendingPhysicsOff) {
                    HytaleLogger.getLogger().atWarning().log(
                            "[PhysDiag] pendingPhysicsOff=true fired at %s — calling doExitFreePhysics",
                            cachedPosition);
                    pendingPhysicsOff = false;
                    doExitFreePhysics(world, cmd);
                } else {
                    // A throw inside physics is logged and the phase stays FREE_PHYSICS, so the
                    // next tick tries again.
                    try {
                        tickFreePhysics(world, dt);
                    } catch (Throwable t) {
                        HytaleLogger.getLogger().atWarning().log(
                                "[PhysDiag] tickFreePhysics THREW UNCAUGHT at %s group=(%.1f,%.1f,%.1f): %s",
                                cachedPosition, physPivot != null ? physPivot.x + physOffX : 0,
                                physPivot != null ? physPivot.y + physOffY : 0,
                                physPivot != null ? physPivot.z + physOffZ : 0, t);
                    }
                }
                LinearActuatorUIPage.tickRefresh(this, cachedPosition);
                break;
        }
    }

    /**
     * Every 60th call prints a state line to standard output and refreshes the UI page.
     */
    private void tickRefreshThrottled() {
        if (++uiRefreshTick >= 60) {
            uiRefreshTick = 0;
            System.out.println("[LA] phase=" + phase + " powered=" + poweredThisTick + "/" + wasPoweredLastTick
                    + " lockedFace=" + lockedFace + " strokeFace=" + strokeFace + " captureGroupId=" + captureGroupId
                    + " chains=" + chainInventory.getItemStack((short) 0));
            LinearActuatorUIPage.tickRefresh(this, cachedPosition);
        }
    }

    // -------------------------------------------------------------------------
    // tickIdle()
    // -------------------------------------------------------------------------

    private void tickIdle(World world) {
        // Scans faces in index order and locks onto the first non-air neighbour in a loaded chunk.
        // Once lockedFace is set, only that face is checked.
        activated = false;
        // With no lock yet the range is 0–5. With a lock, start and end are the same face.
        int startFace = lockedFace >= 0 ? lockedFace : 0;
        int endFace = lockedFace >= 0 ? lockedFace : 5;
        for (int f = startFace; f <= endFace; f++) {
            int[] o = FACE_OFFSETS[f];
            int nx = cachedPosition.x + o[0];
            int ny = cachedPosition.y + o[1];
            int nz = cachedPosition.z + o[2];
            try {
                // Neighbours in chunks not in memory are skipped, not loaded, so locking waits
                // until the chunk is present.
                WorldChunk c = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(nx, nz));
                if (c == null)
                    continue;
                BlockType bt = c.getBlockType(nx, ny, nz);
                if (bt == null)
                    continue;
                String id = bt.getId();
                if (id == null || id.isEmpty())
                    continue;
                // Skip air — no block there means no child to lock to
                int idx = BlockType.getAssetMap().getIndex(id);
                // Asset index 0 or Integer.MIN_VALUE counts as no block, the same test isSolid
                // uses.
                if (idx == Integer.MIN_VALUE || idx == 0)
                    continue;
                // strokeFace is only defaulted here, so a face set earlier through forceStrokeFace
                // survives the lock.
                lockedFace = f;
                if (strokeFace < 0)
                    strokeFace = f;
                phase = PHASE_LOCKED;
                GearNetwork.register(cachedPosition, this);
                Vector3i fb = new Vector3i(nx, ny, nz);
                // Reuses an existing capture group that already contains the neighbour, otherwise
                // creates one seeded with it. A throw for this face is swallowed and the scan
                // moves to the next face.
                CaptureGroup ex = CaptureGroupRegistry.getAt(fb);
                this.captureGroupId = ex != null ? ex.getId() : CaptureGroupRegistry.create(fb).getId();
                return;
            } catch (Throwable e) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // tickLocked()
    // -------------------------------------------------------------------------

    private void tickLocked(World world, CommandBuffer<ChunkStore> cmd) {
        // Each locked tick either starts a stroke, enters physics, or returns with nothing
        // changed.
        activated = false;

        // When the toggle is off the actuator is completely inert — no charge, no
        // activation.
        if (!enabled)
            return;

        // Physics mode skips both the power and the chain requirement.
        if (!freePhysics) {
            // Power is needed either on this tick or on the previous one.
            if (!wasPoweredLastTick && !poweredThisTick) {
                System.out.println("[LA] no power wasPowered=" + wasPoweredLastTick + " poweredThis=" + poweredThisTick);
                return;
            }
            ItemStack chainStack = chainInventory.getItemStack((short) 0);
            int chainCount = chainStack != null ? chainStack.getQuantity() : 0;
            // Slot 0 must hold at least strokeDistance chains. For example, distance 3 with 2
            // chains waits.
            if (chainCount < strokeDistance) {
                System.out.println("[LA] chain check failed count=" + chainCount + " need=" + strokeDistance);
                return;
            }
        }
        // Rebuilds the group from persisted text if the registry lost it, before the lookup below.
        reconstructGroupIfNeeded();
        CaptureGroup group = captureGroupId != null ? CaptureGroupRegistry.get(captureGroupId) : null;

        // If the persisted group is missing or empty but we have a locked face,
        // start fresh: capture the immediate neighbour at lockedFace.
        // If a group exists, we use it unchanged.
        if ((group == null || group.getPositions().isEmpty()) && lockedFace >= 0) {
            int[] o = FACE_OFFSETS[lockedFace];
            Vector3i nb = new Vector3i(cachedPosition.x + o[0], cachedPosition.y + o[1], cachedPosition.z + o[2]);
            // An existing but empty group keeps its id and gains the neighbour. Otherwise the
            // actuator joins the group containing the neighbour or creates one.
            if (group != null && captureGroupId != null) {
                CaptureGroupRegistry.addOrReplaceBlock(captureGroupId, nb);
            } else {
                CaptureGroup ex = CaptureGroupRegistry.getAt(nb);
                captureGroupId = ex != null ? ex.getId() : CaptureGroupRegistry.create(nb).getId();
                group = CaptureGroupRegistry.get(captureGroupId);
            }
        }

        if (group == null) {
            System.out.println("[LA] no group captureGroupId=" + captureGroupId);
            return;
        }
        // Persists the current member list before capture, so a save during the stroke can rebuild
        // it.
        syncGroupPositions();
        // Filter out the LinearActuator's own base position so BlockGroupCapture
        // doesn't capture the actuator itself.
        Set<Vector3i> captureSet = new LinkedHashSet<>();
        for (Vector3i p : group.getPositions()) {
            if (p.x == cachedPosition.x && p.y == cachedPosition.y && p.z == cachedPosition.z)
                continue;
            captureSet.add(p);
        }
        // A group containing only the actuator's own cell leaves nothing to move.
        if (captureSet.isEmpty())
            return;
        // Physics receives the filtered set and adds the actuator block to it later.
        if (freePhysics) {
            enterFreePhysics(world, cmd, captureSet);
        } else {
            // Order matters: capture snapshots the blocks, removeFromWorld clears them,
            // moveToStorage keeps their state, startAnimation spawns visuals from pendingCapture,
            // and only then are chains consumed and progress zeroed.
            pendingCapture = BlockGroupCapture.capture(world, cachedPosition, captureSet);
            pendingCapture.removeFromWorld(world, cmd);
            storageSlots = pendingCapture.moveToStorage(world, cmd);
            startAnimation(world);
            consumeChains();
            chainsPlaced = 0;
            strokeProgress = 0.0;
            strokeProgressInited = true;
            prevAnimT = 0.0;
            phase = PHASE_EXTENDING;
        }
    }

    // -------------------------------------------------------------------------
    // tickStroke()
    // -------------------------------------------------------------------------

    private void tickStroke(World world, float dt, boolean extending) {
        // Progress left uninitialised by a restore or force path starts from 0.
        if (!strokeProgressInited) {
            strokeProgress = 0.0;
            strokeProgressInited = true;
        }
        // Losing power mid-extension reverses in place. Progress p becomes 1 − p, so t stays the
        // same. For example, p = 0.3 becomes 0.7, and t = 1 − 0.7 = 0.3. Retraction does not need
        // power.
        if (extending && !wasPoweredLastTick && !poweredThisTick) {
            strokeProgress = 1.0 - strokeProgress;
            strokeProgressInited = true;
            phase = PHASE_RETRACTING;
            return;
        }

        // For example, lastSpeed 1 and distance 2 add 1/120 per tick, while lastSpeed 2 halves the
        // stroke time.
        strokeProgress += lastSpeed / (STROKE_TICKS * strokeDistance);
        // t is the displacement fraction. It equals progress when extending and runs from 1 down
        // to 0 when retracting.
        double t = extending ? strokeProgress : (1.0 - strokeProgress);

        // Mid-stroke, visuals, riders and chains track t, and stored block states keep ticking.
        if (strokeProgress < 1.0) {
            updateAnimation(world, t);
            tickRiders(world, t);

            if (extending)
                tickPlaceChains(world, t);
            else
                tickRemoveChains(world, t);
            // Keep stored block states ticking while they move
            RotaryStorageGrid.tickStoredBenches(world, dt);
            RotaryStorageGrid.tickStoredModdedStates(world, dt);
            RotaryStorageGrid.tickStoredBores(world, dt, lastSpeed);
            return;
        }

        // Progress complete — snap to the final position.
        double tFinal = extending ? 1.0 : 0.0;
        // The final tick snaps to t = 1 or t = 0, so the last position is exact even when progress
        // overshoots.
        strokeProgress = 1.0;

        updateAnimation(world, tFinal);
        tickRiders(world, tFinal);

        if (extending) {
            tickPlaceChains(world, 1.0);
        } else {
            tickRemoveChains(world, 0.0);
        }

        RotaryStorageGrid.tickStoredBenches(world, dt);
        RotaryStorageGrid.tickStoredModdedStates(world, dt);
        RotaryStorageGrid.tickStoredBores(world, dt, lastSpeed);

        // A completed extension goes straight into retraction from fully out. Blocks return to the
        // world only after the retraction, through RESTORING_RETRACT.
        if (extending) {
            strokeProgress = 0.0;
            strokeProgressInited = true;
            prevAnimT = 1.0;
            phase = PHASE_RETRACTING;
        } else {
            phase = PHASE_RESTORING_RETRACT;
        }
    }

    /**
     * Lays chain blocks behind the moving group. Missing chains are placed in one pass when t
     * jumps by more than one block.
     */
    private void tickPlaceChains(World world, double t) {
        if (strokeFace < 0 || strokeFace >= 6) {
            return;
        }
        // shouldPlace = min(distance, floor(t × distance) + 1). For example, distance 3 at t = 0.5
        // gives 2 chains, and t = 0 already gives 1.
        int shouldPlace = Math.min(strokeDistance, (int) Math.floor(t * strokeDistance) + 1);
        if (shouldPlace <= chainsPlaced) {
            return;
        }

        int chainRot = chainRotForFace(strokeFace);
        int chainIdx = BlockType.getAssetMap().getIndex(CHAIN_ITEM_ID);
        // Without a chain block type, the count still advances so the check does not repeat every
        // tick, but nothing is placed.
        if (chainIdx == Integer.MIN_VALUE || chainIdx == 0) {
            chainsPlaced = shouldPlace;
            return;
        }
        BlockType chainBt = BlockType.getAssetMap().getAsset(chainIdx);
        if (chainBt == null) {
            chainsPlaced = shouldPlace;
            return;
        }

        int[] dir = FACE_OFFSETS[strokeFace];
        // Places steps chainsPlaced+1 through shouldPlace at cachedPosition + dir × step. Cells in
        // unloaded chunks are skipped but still counted as placed.
        for (int step = chainsPlaced + 1; step <= shouldPlace; step++) {
            int cx = cachedPosition.x + dir[0] * step;
            int cy = cachedPosition.y + dir[1] * step;
            int cz = cachedPosition.z + dir[2] * step;
            try {
                WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cx, cz));
                if (chunk != null) {
                    // Each placed chain is added to the capture group, so later strokes and
                    // physics carry it with the group.
                    chunk.setBlock(cx, cy, cz, chainIdx, chainBt, chainRot, 0, 0x106);
                    // Register chain into capture group
                    if (captureGroupId != null)
                        CaptureGroupRegistry.addOrReplaceBlock(captureGroupId, new Vector3i(cx, cy, cz));
                }
            } catch (Throwable t2) {
                System.out.println("[LinearActuator] placeChain failed at " + cx + "," + cy + "," + cz + ": " + t2);
            }
        }
        // Counted and synced after the loop, so groupPositions includes the new chain cells.
        chainsPlaced = shouldPlace;
        syncGroupPositions();
    }

    private void tickRemoveChains(World world, double t) {
        if (strokeFace < 0 || strokeFace >= 6) {
            return;
        }
        // shouldHave = max(0, ceil(t × distance) − 1). For example, distance 3 at t = 0.5 keeps 1
        // chain, and t = 0 keeps none.
        int shouldHave = Math.max(0, (int) Math.ceil(t * strokeDistance) - 1);
        if (shouldHave >= chainsPlaced) {
            return;
        }

        int[] dir = FACE_OFFSETS[strokeFace];
        int returned = 0;
        // Removes from the outermost step inward. A cell is refunded only if it still holds a
        // chain, but it is dropped from the group either way.
        for (int step = chainsPlaced; step > shouldHave; step--) {
            int cx = cachedPosition.x + dir[0] * step;
            int cy = cachedPosition.y + dir[1] * step;
            int cz = cachedPosition.z + dir[2] * step;
            try {
                WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cx, cz));
                if (chunk != null) {
                    BlockType bt = chunk.getBlockType(cx, cy, cz);
                    if (bt != null && CHAIN_ITEM_ID.equals(bt.getId())) {
                        chunk.setBlock(cx, cy, cz, 0, BlockType.EMPTY, 0, 0, 0x106);
                        returned++;
                    }
                    // Remove from capture group when chain is physically removed
                    if (captureGroupId != null)
                        CaptureGroupRegistry.removeBlock(captureGroupId, new Vector3i(cx, cy, cz));
                }
            } catch (Throwable ignored) {
            }
        }
        // The refund writes slot 0 as a new chain stack of existing + returned items.
        if (returned > 0) {
            ItemStack cur = chainInventory.getItemStack((short) 0);
            int existing = (cur != null && !cur.isEmpty()) ? cur.getQuantity() : 0;
            chainInventory.setItemStackForSlot((short) 0, new ItemStack(CHAIN_ITEM_ID, existing + returned, null));
        }
        chainsPlaced = shouldHave;
        syncGroupPositions();
    }

    /**
     * Vertical faces give rotation index 0, Z faces give 4, and X faces give 5.
     */
    private static int chainRotForFace(int face) {
        int[] dir = FACE_OFFSETS[face];
        return dir[1] != 0 ? 0 : dir[2] != 0 ? 4 : 5;
    }

    /**
     * Puts stored blocks back at their original cells, clears visuals, placeholders and any
     * chains, and returns to LOCKED. The next locked tick can start another stroke if power and
     * chains allow.
     */
    private void tickRestoring(World world, CommandBuffer<ChunkStore> cmd, boolean wasExtending) {
        if (pendingCapture != null) {
            try {
                // A restore failure is swallowed, and the capture and slots are dropped
                // regardless.
                pendingCapture.restoreFromStorage(world, cmd, storageSlots != null ? storageSlots : new int[0]);
            } catch (Throwable ignored) {
            }
            storageSlots = null;
            pendingCapture = null;
        }
        clearAllAnimationState(world);
        chainsPlaced = 0;
        extended = false;
        strokeProgress = 0.0;
        strokeProgressInited = false;
        phase = PHASE_LOCKED;
    }

    /**
     * Serialises member positions as "x,y,z" joined by ';'. For example, (1,2,3) and (4,5,6) give
     * "1,2,3;4,5,6", and an empty group gives "".
     */
    private void syncGroupPositions() {
        if (captureGroupId == null)
            return;
        CaptureGroup g = CaptureGroupRegistry.get(captureGroupId);
        if (g == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (Vector3i p : g.getPositions()) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(p.x).append(',').append(p.y).append(',').append(p.z);
        }
        groupPositions = sb.toString();
    }

    /** Rebuild CaptureGroupRegistry from persisted groupPositions if cache was cleared. */
    private void reconstructGroupIfNeeded() {
        // Runs only when an id exists, the registry lacks it, and persisted text is present.
        // Malformed entries are skipped, and if none parse no group is created.
        if (captureGroupId == null)
            return;
        if (CaptureGroupRegistry.get(captureGroupId) != null)
            return;
        if (groupPositions == null || groupPositions.isEmpty())
            return;
        Set<Vector3i> positions = new LinkedHashSet<>();
        for (String part : groupPositions.split(";")) {
            String[] xyz = part.split(",");
            if (xyz.length == 3) {
                try {
                    positions.add(new Vector3i(
                            Integer.parseInt(xyz[0].trim()),
                            Integer.parseInt(xyz[1].trim()),
                            Integer.parseInt(xyz[2].trim())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (!positions.isEmpty())
            CaptureGroupRegistry.createWithId(captureGroupId, positions);
    }

    /**
     * Does nothing when the flag already has the requested value.
     */
    public void setFreePhysics(World world, boolean enabled) {
        if (freePhysics == enabled)
            return;
        freePhysics = enabled;
        // Turning physics off while moving only sets pendingPhysicsOff. The exit needs a command
        // buffer on the world thread, which the next tick or helper pass provides.
        if (!enabled && phase == PHASE_FREE_PHYSICS) {
            HytaleLogger.getLogger().atWarning().log(
                    "[PhysDiag] setFreePhysics(false) while in FREE_PHYSICS at %s — pendingPhysicsOff=true (caller: %s)",
                    cachedPosition,
                    new Throwable().getStackTrace().length > 1 ? new Throwable().getStackTrace()[1].toString() : "?");
            pendingPhysicsOff = true;
        }
        // When enabled while locked, enter free physics shortly after on the world thread.
        if (enabled && phase == PHASE_LOCKED) {
            // Turning physics on while locked schedules a one-shot entry 100 ms later on the world
            // thread. Without it, entry would wait for the next locked tick, which may not come if
            // the chunk is not ticking.
            HytaleLogger.getLogger().atInfo().log(
                    "[PhysDiag] setFreePhysics(true) on LOCKED chunk — scheduling one-shot enterFreePhysics at %s",
                    cachedPosition);
            PHYS_HELPER.schedule(() -> {
                try {
                    world.execute(() -> {
                        try {
                            // Rechecked on the world thread, because the flag or phase may have
                            // changed during the delay.
                            if (!freePhysics || phase != PHASE_LOCKED)
                                return;
                            reconstructGroupIfNeeded();
                            CaptureGroup group = captureGroupId != null
                                    ? CaptureGroupRegistry.get(captureGroupId)
                                    : null;
                            if (group == null || group.getPositions().isEmpty()) {
                                HytaleLogger.getLogger().atWarning().log(
                                        "[PhysDiag] one-shot enterFreePhysics: no group at %s", cachedPosition);
                                return;
                            }
                            Set<Vector3i> captureSet = new LinkedHashSet<>();
                            for (Vector3i p : group.getPositions()) {
                                if (p.x == cachedPosition.x && p.y == cachedPosition.y
                                        && p.z == cachedPosition.z)
                                    continue;
                                captureSet.add(p);
                            }
                            if (captureSet.isEmpty())
                                return;
                            // Outside tick() there is no command buffer, so one is taken by
                            // reflection and returned in finally, even when entry throws.
                            CommandBuffer<ChunkStore> cmd = physHelperTakeCommandBuffer(world);
                            if (cmd == null) {
                                HytaleLogger.getLogger().atWarning().log(
                                        "[PhysDiag] one-shot enterFreePhysics: cmd is null at %s",
                                        cachedPosition);
                                return;
                            }
                            try {
                                enterFreePhysics(world, cmd, captureSet);
                            } finally {
                                physHelperReturnCommandBuffer(world, cmd);
                            }
                        } catch (Throwable t) {
                            HytaleLogger.getLogger().atWarning().log(
                                    "[PhysDiag] one-shot enterFreePhysics threw: %s", t);
                        }
                    });
                } catch (Throwable ignored) {
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }

    /** Lazily resolved NonTicking ComponentType. */
    private static volatile ComponentType nonTickingType = null;
    private static volatile boolean nonTickingTypeReady = false;

    /**
     * Resolves the NonTicking ComponentType by reflection: first from static
     * fields on NonTicking itself, then by probing static ComponentType fields of
     * the WorldChunk class against a frozen chunk's components.
     *
     * @param frozenHint   a chunk to probe
     * @param csHint       the ChunkStore store used to read the chunk's components
     * @param hintIsFrozen true if the chunk is currently not ticking
     */
    private static ComponentType getNonTickingType(
            WorldChunk frozenHint,
            Store<ChunkStore> csHint,
            boolean hintIsFrozen) {
        // Once ready, the cached result is returned, even when it is null. The fallback path
        // returns null without marking ready when no frozen chunk hint is given, so those calls
        // retry later.
        if (nonTickingTypeReady)
            return nonTickingType;
        synchronized (LinearActuatorState.class) {
            if (nonTickingTypeReady)
                return nonTickingType;

            Class<?> ntClass = null;
            try {
                ntClass = Class.forName("com.hypixel.hytale.component.NonTicking");
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log(
                        "[PhysDiag] NonTicking class not found: %s", t);
                nonTickingTypeReady = true;
                return null;
            }

            // FIRST try: static fields on NonTicking itself. Cheap, no chunk required.
            for (Field f : ntClass.getDeclaredFields()) {
                // The first static field on the NonTicking class that holds a ComponentType is
                // taken as its type.
                if (!Modifier.isStatic(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                try {
                    Object val = f.get(null);
                    if (!(val instanceof ComponentType))
                        continue;
                    nonTickingType = (ComponentType) val;
                    HytaleLogger.getLogger().atInfo().log(
                            "[PhysDiag] NonTicking CT resolved via NonTicking.%s OK", f.getName());
                    nonTickingTypeReady = true;
                    return nonTickingType;
                } catch (Throwable ignored) {
                }
            }

            // FALLBACK: scan static ComponentType fields of the chunk's class.
            // Needs a frozen chunk to probe; retried on later calls until one is given.
            if (frozenHint == null || csHint == null)
                return null;

            // The chunk scan works only on a chunk currently carrying the component, so an
            // unfrozen hint defers resolution.
            if (!hintIsFrozen) {
                return null;
            }
            try {
                Ref<ChunkStore> frozenRef = frozenHint.getReference();
                if (frozenRef != null) {
                    StringBuilder tried = new StringBuilder();
                    for (Field f : frozenHint.getClass().getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()))
                            continue;
                        f.setAccessible(true);
                        try {
                            Object val = f.get(null);
                            if (!(val instanceof ComponentType))
                                continue;
                            tried.append(f.getName()).append(' ');
                            // Each static ComponentType of the chunk class is probed on the frozen
                            // chunk. The one whose component is a NonTicking instance is kept.
                            Object comp = csHint.getComponent(frozenRef, (ComponentType) val);
                            if (comp != null && ntClass.isInstance(comp)) {
                                nonTickingType = (ComponentType) val;
                                HytaleLogger.getLogger().atInfo().log(
                                        "[PhysDiag] NonTicking CT resolved via WorldChunk.%s OK", f.getName());
                                nonTickingTypeReady = true;
                                return nonTickingType;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    HytaleLogger.getLogger().atWarning().log(
                            "[PhysDiag] WorldChunk CT scan found nothing for NonTicking. Tried: %s",
                            tried);
                }
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log(
                        "[PhysDiag] WorldChunk CT scan threw: %s", t);
            }

            nonTickingTypeReady = true; // mark so we don't retry every tick
            return nonTickingType;
        }
    }

    /**
     * Acquire a CommandBuffer from the world's ChunkStore via reflection on the
     * store's internal takeCommandBuffer(). Used by code running outside tick().
     */
    private static CommandBuffer<ChunkStore> physHelperTakeCommandBuffer(World world) {
        // Returns null on any reflection failure. A non-null buffer must go back through
        // physHelperReturnCommandBuffer.
        try {
            Store<ChunkStore> store = world.getChunkStore().getStore();
            Method m = store.getClass().getDeclaredMethod("takeCommandBuffer");
            m.setAccessible(true);
            return (CommandBuffer<ChunkStore>) m.invoke(store);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log(
                    "[PhysDiag] takeCommandBuffer reflection failed: %s", t);
            return null;
        }
    }

    /** Release a CommandBuffer acquired via physHelperTakeCommandBuffer. */
    private static void physHelperReturnCommandBuffer(World world, CommandBuffer<ChunkStore> cmd) {
        try {
            Store<ChunkStore> store = world.getChunkStore().getStore();
            Method m = store.getClass().getDeclaredMethod("storeCommandBuffer", CommandBuffer.class);
            m.setAccessible(true);
            m.invoke(store, cmd);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log(
                    "[PhysDiag] storeCommandBuffer reflection failed: %s", t);
        }
    }

    /**
     * Exit from FREE_PHYSICS — restores the group to the world at its new
     * position and resets all physics state.
     */
    private void doExitFreePhysics(World world, CommandBuffer<ChunkStore> cmd) {
        // Lays the group back into the world at its drifted position, rounded to whole blocks,
        // moves the actuator with it, and resets every physics field.
        HytaleLogger.getLogger().atWarning().log(
                "[PhysDiag] doExitFreePhysics called at %s group=(%.1f,%.1f,%.1f)",
                cachedPosition, physPivot != null ? physPivot.x + physOffX : 0,
                physPivot != null ? physPivot.y + physOffY : 0,
                physPivot != null ? physPivot.z + physOffZ : 0);
        // Clearing the flag first means the next locked tick takes the stroke path instead of
        // re-entering physics.
        freePhysics = false;
        // Dismount riders and remove the vehicle root before restoring blocks.
        Store<EntityStore> es = getEntityStore(world);
        dismountAllRiders(world);
        // The root entity is removed before the blocks are restored.
        if (vehicleRootRef != null) {
            try {
                if (es != null)
                    es.removeEntity(vehicleRootRef, RemoveReason.REMOVE);
            } catch (Throwable ignored) {
            }
            vehicleRootRef = null;
        }
        if (pendingCapture != null && physPivot != null) {
            try {
                // Start from where we originally entered physics, not the accumulated physPivot
                Vector3i pStart = physPivotStart != null ? physPivotStart : physPivot;
                // Shift blocks by the full cumulative offset from pStart
                int ox = (int) Math.round(physPivot.x + physOffX) - pStart.x;
                int oy = (int) Math.round(physPivot.y + physOffY) - pStart.y;
                int oz = (int) Math.round(physPivot.z + physOffZ) - pStart.z;
                // Only translation is applied: physRot is not passed, so blocks return in their
                // captured orientation.
                pendingCapture.restoreFromStorageAtOffset(world, cmd,
                        storageSlots != null ? storageSlots : new int[0], ox, oy, oz);
                // Mark the restored positions in BlockAnimator.
                for (BlockGroupCapture.CapturedBlock restoredB : pendingCapture.getBlocks()) {
                    // Each restored cell is reported to BlockAnimator at its shifted position.
                    BlockAnimator.markRestored(
                            pStart.x + restoredB.dx() + ox, pStart.y + restoredB.dy() + oy, pStart.z + restoredB.dz() + oz);
                }
                // The group is re-registered under the same id with shifted positions, so the
                // actuator keeps its link to the moved blocks.
                if (captureGroupId != null && (ox != 0 || oy != 0 || oz != 0)) {
                    Set<Vector3i> newPositions = new LinkedHashSet<>();
                    for (BlockGroupCapture.CapturedBlock b : pendingCapture.getBlocks())
                        newPositions.add(new Vector3i(pStart.x + b.dx() + ox, pStart.y + b.dy() + oy, pStart.z + b.dz() + oz));
                    CaptureGroupRegistry.remove(captureGroupId);
                    CaptureGroupRegistry.createWithId(captureGroupId, newPositions);
                }
                syncGroupPositions();
                // Clear the old placeholder and move the actuator position
                if (ox != 0 || oy != 0 || oz != 0) {
                    // Moving the actuator clears the placeholder left at its old cell, drops
                    // registry entries under the old key, releases kept chunks, and shifts
                    // cachedPosition by the same offset.
                    try {
                        WorldChunk ac = world
                                .getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cachedPosition.x, cachedPosition.z));
                        if (ac != null) {
                            BlockType existing = ac.getBlockType(cachedPosition.x, cachedPosition.y, cachedPosition.z);
                            if (existing != null && PLACEHOLDER_ID.equals(existing.getId()))
                                ac.setBlock(cachedPosition.x, cachedPosition.y, cachedPosition.z, 0, null, 0, 0, 0x106);
                        }
                    } catch (Throwable ignored) {
                    }
                    // The cleared cell took this actuator's block entity with it; the block set
                    // below gets its own state, which registers at the new position. Entries and
                    // the origin chunk's ticking cell are released under the old position.
                    REGISTRY.remove(VectorCompat.posKey(cachedPosition), this);
                    PHYSICS_ACTIVE.remove(VectorCompat.posKey(cachedPosition), this);
                    releasePhysChunkLoading(world);
                    // positionResolved stays true, so invalidate and later lookups use the new
                    // cell.
                    cachedPosition = new Vector3i(cachedPosition.x + ox, cachedPosition.y + oy, cachedPosition.z + oz);
                    positionResolved = true;
                }
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning()
                        .log("[LinearActuator] physics restore failed, falling back to origin: " + t.getMessage());
                try {
                    pendingCapture.restoreFromStorage(world, cmd, storageSlots != null ? storageSlots : new int[0]);
                } catch (Throwable ignored) {
                }
            }
            storageSlots = null;
            pendingCapture = null;
        }
        // Restore actuator block at cachedPosition
        try {
            // Places an actuator block at cachedPosition if the cell reports no type or holds the
            // placeholder. A real block already there is left alone.
            WorldChunk ac = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cachedPosition.x, cachedPosition.z));
            if (ac != null) {
                BlockType existing = ac.getBlockType(cachedPosition.x, cachedPosition.y, cachedPosition.z);
                if (existing == null || PLACEHOLDER_ID.equals(existing.getId())) {
                    int laIdx = BlockType.getAssetMap().getIndex("LinearActuator");
                    if (laIdx != Integer.MIN_VALUE) {
                        BlockType laBt = BlockType.getAssetMap().getAsset(laIdx);
                        if (laBt != null)
                            ac.setBlock(cachedPosition.x, cachedPosition.y, cachedPosition.z, laIdx, laBt, 0, 0,
                                    0x106);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Stop the helper loop before clearing physics state.
        if (physHelperTask != null) {
            // The helper loop is stopped here, before state is reset.
            physHelperTask.cancel(false);
            physHelperTask = null;
        }
        // Runs while the phase is still FREE_PHYSICS. The phase becomes LOCKED only after every
        // field is reset.
        clearAllAnimationState(world);
        physVx = 0;
        physVy = 0;
        physVz = 0;
        physOffX = 0;
        physOffY = 0;
        physOffZ = 0;
        physAngX = 0;
        physAngY = 0;
        physAngZ = 0;
        physRot.identity();
        physYaw = 0f;
        wasSeatedLastTick = false;
        physComOffX = 0.5;
        physComOffY = 0.5;
        physComOffZ = 0.5;
        physGrounded = false;
        physPivot = null;
        physPivotStart = null;
        playerPrevPos.clear();
        strokeProgress = 0.0;
        strokeProgressInited = false;
        phase = PHASE_LOCKED;
    }

    /**
     * Forces the actuator into the locked phase on the given face, dropping any
     * running animation.
     */
    public void forceLock(World world, int face) {
        // Logs the caller when a lock is forced during physics.
        if (phase == PHASE_FREE_PHYSICS) {
            StackTraceElement[] st = new Throwable().getStackTrace();
            HytaleLogger.getLogger().atWarning().log(
                    "[PhysDiag] forceLock(%d) DURING FREE_PHYSICS at %s — caller: %s",
                    face, cachedPosition, st.length > 1 ? st[1].toString() : "?");
        }
        // Removes visuals, placeholders and laid chains, then drops the capture reference.
        try { clearAllAnimationState(world); } catch (Throwable ignored) {}
        pendingCapture = null;
        strokeProgress = 0;
        strokeProgressInited = false;
        lockedFace = face;
        // As in tickIdle, the stroke face is only defaulted.
        if (strokeFace < 0) strokeFace = face;
        phase = PHASE_LOCKED;
        try { GearNetwork.register(cachedPosition, this); } catch (Throwable ignored) {}
    }

    /**
     * Takes effect from the next stroke or physics tick. chainRotForFace and the movement
     * direction read it live.
     */
    public void forceStrokeFace(int face) {
        strokeFace = face;
    }

    /** Drops the capture entirely and returns the actuator to unlocked IDLE. */
    public void clearGroup(World world) {
        // Also removes the registry group and the gear registration, so the next idle tick
        // searches all six faces again.
        try { clearAllAnimationState(world); } catch (Throwable ignored) {}
        pendingCapture = null;
        strokeProgress = 0;
        strokeProgressInited = false;
        if (captureGroupId != null) {
            try { CaptureGroupRegistry.remove(captureGroupId); }
            catch (Throwable ignored) {}
        }
        captureGroupId = null;
        groupPositions = null;
        lockedFace = -1;
        extended = false;
        phase = PHASE_IDLE;
        try { GearNetwork.unregisterExact(cachedPosition, this); } catch (Throwable ignored) {}
    }

    /**
     * Moving phases put stored blocks back with no command buffer, falling back to
     * restoreOriginal, and end LOCKED so the saved state matches the world.
     */
    public void shutdownCleanup() {
        World world = cachedWorld;
        if (world == null)
            return;
        // IDLE and LOCKED hold nothing out of the world, so only the position sync runs.
        if (phase != PHASE_IDLE && phase != PHASE_LOCKED) {
            if (pendingCapture != null) {
                try {
                    pendingCapture.restoreFromStorage(world, null, storageSlots != null ? storageSlots : new int[0]);
                } catch (Throwable ignored) {
                    try {
                        pendingCapture.restoreOriginal(world, null);
                    } catch (Throwable ignored2) {
                    }
                }
                storageSlots = null;
                pendingCapture = null;
            }
            try {
                clearAllAnimationState(world);
            } catch (Throwable ignored) {
            }
            phase = PHASE_LOCKED;
            strokeProgress = 0.0;
            strokeProgressInited = false;
        }
        syncGroupPositions();
    }

    /**
     * One actuator failing does not stop the others.
     */
    public static void shutdownAll() {
        for (LinearActuatorState s : REGISTRY.values()) {
            try {
                s.shutdownCleanup();
            } catch (Throwable ignored) {
            }
        }
        // The count is the registry size after cleanup.
        System.out.println("[LinearActuator] Shutdown complete (" + REGISTRY.size() + " actuators).");
    }

    /**
     * Every registered actuator puts back what it holds, as on shutdown, then drops its group and
     * returns to unlocked IDLE.
     */
    public static void resetAllAndClearGroups() {
        // Cleanup runs before clearGroup so blocks are back in the world before the group
        // reference is dropped.
        for (LinearActuatorState s : REGISTRY.values()) {
            try {
                s.shutdownCleanup();
            } catch (Throwable ignored) {
            }
            try {
                s.clearGroup(s.cachedWorld);
            } catch (Throwable ignored) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Animation helpers
    // -------------------------------------------------------------------------

    /** Spawns the block visuals and placeholders for a stroke animation. */
    private void startAnimation(World world) {
        // Spawns one visual per captured block at actuator + dx/dy/dz and places placeholders over
        // each visual's coverage.
        if (pendingCapture == null)
            return;
        animEntities.clear();
        prevCoverage.clear();
        blockScales.clear();
        Store<EntityStore> es = getEntityStore(world);
        if (es == null)
            return;
        for (BlockGroupCapture.CapturedBlock b : pendingCapture.getBlocks()) {
            Ref<EntityStore> ref = spawnBlockVisual(es, b);
            animEntities.add(ref);
            float scale = lookupBlockScale(b.blockTypeId());
            blockScales.add(scale);
            // Coverage is computed from the cell's x and z centre and its floor y, the same
            // convention updateAnimation uses.
            double cx = cachedPosition.x + b.dx() + 0.5;
            double cy = cachedPosition.y + b.dy();
            double cz = cachedPosition.z + b.dz() + 0.5;
            List<Vector3i> cov = computeCoverage(cx, cy, cz, scale);
            Vector3i origPos = new Vector3i(cachedPosition.x + b.dx(), cachedPosition.y + b.dy(),
                    cachedPosition.z + b.dz());
            // A null ref is still added to animEntities, so index i keeps matching captured block
            // i.
            if (ref != null) {
                ShadowBlockRegistry.putEntity(ref, b.blockTypeId(), origPos, b.rotation());
                ShadowBlockRegistry.putEntityByOrigPos(origPos, ref);
                System.out.println("[LA] registered entity ref=" + ref + " blockType=" + b.blockTypeId() + " rot="
                        + b.rotation());
            } else {
                System.out.println("[LA] spawnBlockVisual returned null for " + b.blockTypeId());
            }
            // Placeholders are written only into empty cells, and each covered cell maps back to
            // the block's original position in ShadowBlockRegistry.
            for (Vector3i c : cov) {
                placePlaceholderAt(world, c.x, c.y, c.z);
                ShadowBlockRegistry.put(c, b.blockTypeId(), origPos);
            }
            prevCoverage.add(cov);
        }
    }

    /** Moves players standing on the group by this tick's stroke delta. */
    private void tickRiders(World world, double t) {
        // Uses the stroke face, falls back to the locked face, and with neither it just records t.
        int animFace = strokeFace >= 0 && strokeFace < 6 ? strokeFace
                : lockedFace >= 0 && lockedFace < 6 ? lockedFace : -1;
        if (animFace < 0) {
            prevAnimT = t;
            return;
        }
        int[] dir = FACE_OFFSETS[animFace];
        // For example, t moving from 0.25 to 0.30 at distance 2 moves riders 0.1 block along the
        // face.
        double delta = (t - prevAnimT) * strokeDistance;
        prevAnimT = t;
        PlatformRiderSystem.tickRiders(world, prevCoverage, dir[0] * delta, dir[1] * delta, dir[2] * delta);
    }

    /**
     * Captures the group (plus the actuator itself) around its center of mass and
     * switches to FREE_PHYSICS.
     */
    private void enterFreePhysics(World world, CommandBuffer<ChunkStore> cmd, Set<Vector3i> groupSet) {
        // Centre of mass is the mean of the cell centres. For example, cells (0,0,0) and (1,0,0)
        // give COM (1.0,0.5,0.5), pivot (1,0,0) and comOff (0,0.5,0.5). Callers pass a non-empty
        // set, since n divides.
        Set<Vector3i> fullSet = new LinkedHashSet<>(groupSet);
        double comX = 0.0;
        double comY = 0.0;
        double comZ = 0.0;
        for (Vector3i p : fullSet) {
            comX += p.x + 0.5;
            comY += p.y + 0.5;
            comZ += p.z + 0.5;
        }
        int n = fullSet.size();
        comX /= n;
        comY /= n;
        comZ /= n;
        physPivot = new Vector3i((int) Math.floor(comX), (int) Math.floor(comY), (int) Math.floor(comZ));
        physPivotStart = new Vector3i(physPivot);
        physComOffX = comX - physPivot.x;
        physComOffY = comY - physPivot.y;
        physComOffZ = comZ - physPivot.z;
        // capture, capturePivotCell, removeFromWorld, moveToStorage: the snapshot is taken before
        // blocks leave the world.
        pendingCapture = BlockGroupCapture.capture(world, physPivot, fullSet);
        pendingCapture.capturePivotCell(world);
        pendingCapture.removeFromWorld(world, cmd);
        storageSlots = pendingCapture.moveToStorage(world, cmd);
        // Add the actuator itself to the moving group and leave a placeholder behind
        try {
            // The actuator block is appended after moveToStorage, so it has no storage slot and
            // becomes the last physics block.
            WorldChunk actChunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cachedPosition.x,
                    cachedPosition.z));
            if (actChunk != null) {
                BlockType actBt = actChunk.getBlockType(cachedPosition.x, cachedPosition.y, cachedPosition.z);
                String actId = actBt != null ? actBt.getId() : "LinearActuator";
                int actRot = 0;
                try {
                    actRot = actChunk.getRotationIndex(cachedPosition.x, cachedPosition.y, cachedPosition.z);
                } catch (Throwable ignored) {
                }
                int adx = cachedPosition.x - physPivot.x;
                int ady = cachedPosition.y - physPivot.y;
                int adz = cachedPosition.z - physPivot.z;
                pendingCapture.getBlocks()
                        .add(new BlockGroupCapture.CapturedBlock(adx, ady, adz, actId, actId, actRot, null, null));
                try {
                    WorldChunk ac = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cachedPosition.x,
                            cachedPosition.z));
                    // The actuator's cell gets a placeholder. isSolid and sweepAxis both ignore
                    // that cell.
                    int phIdx = BlockType.getAssetMap().getIndex(PLACEHOLDER_ID);
                    if (ac != null && phIdx != Integer.MIN_VALUE) {
                        BlockType phBt = BlockType.getAssetMap().getAsset(phIdx);
                        if (phBt != null)
                            ac.setBlock(cachedPosition.x, cachedPosition.y, cachedPosition.z, phIdx, phBt, 0, 0, 0x106);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Starts each session at rest and upright.
        physVx = 0;
        physVy = 0;
        physVz = 0;
        physOffX = 0;
        physOffY = 0;
        physOffZ = 0;
        physAngX = 0;
        physAngY = 0;
        physAngZ = 0;
        physRot.identity();
        physYaw = 0f;
        // Visuals and the helper loop start before the phase switches, and the origin chunk index
        // is recorded last.
        startAnimationPhys(world);
        phase = PHASE_FREE_PHYSICS;
        physOriginChunkIdx = ChunkUtil.indexChunkFromBlock(cachedPosition.x, cachedPosition.z);
    }

    /** One rigid-body step: forces, collisions, rotation, then entity/placeholder updates. */
    private void tickFreePhysics(World world, float dt) {
        // Stamps the time the helper loop compares against to detect a stalled world tick.
        lastPhysTick = System.currentTimeMillis();
        // With no capture or no visuals, the body falls back to LOCKED without restoring any
        // blocks.
        if (pendingCapture == null || animEntities.isEmpty()) {
            HytaleLogger.getLogger().atWarning().log(
                    "[PhysDiag] EARLY EXIT → phase→LOCKED at %s: pendingCapture=%s animEntities.size=%d",
                    cachedPosition, pendingCapture == null ? "NULL" : "ok", animEntities.size());
            phase = PHASE_LOCKED;
            return;
        }
        // Every 60th step logs whether the origin and body chunks are loaded and ticking.
        if (++physDiagTick % 60 == 0) {
            try {
                long oidx = ChunkUtil.indexChunkFromBlock(cachedPosition.x, cachedPosition.z);
                WorldChunk oc = world.getChunkIfInMemory(oidx);
                boolean ticking = oc != null && oc.isTicking(cachedPosition.x, cachedPosition.y, cachedPosition.z);
                int physBodyX = (int) (physPivot != null ? physPivot.x + physOffX : 0.0);
                int physBodyZ = (int) (physPivot != null ? physPivot.z + physOffZ : 0.0);
                long bidx = ChunkUtil.indexChunkFromBlock(physBodyX, physBodyZ);
                WorldChunk bc = world.getChunkIfInMemory(bidx);
                HytaleLogger.getLogger().atInfo().log(
                        "[PhysDiag] tick=%d pos=%s origChunk=%s origTicking=%b physBody=(%d,%d) bodyChunk=%s keptChunks=%d",
                        physDiagTick, cachedPosition, oc == null ? "MISSING" : "ok",
                        ticking, physBodyX, physBodyZ,
                        bc == null ? "MISSING" : "ok", physKeptChunks.size());
            } catch (Throwable ignored) {
            }
        }
        // Powered actuator pushes the group along its stroke face
        if (wasPoweredLastTick && strokeFace >= 0 && strokeFace < 6) {
            // The stroke face pushes along its rotated direction with +THRUST, the opposite sign
            // from thrusters.
            int[] d = FACE_OFFSETS[strokeFace];
            Vector3f thrustDir = physRot.transform(new Vector3f(d[0], d[1], d[2]));
            physVx += thrustDir.x * THRUST;
            physVy += thrustDir.y * THRUST;
            physVz += thrustDir.z * THRUST;
        }
        // Steering runs before collisions, so its yaw replacement already affects this step's
        // sweeps.
        applySeatedPlayerThrust(world);

        // Buoyancy per submerged block, with torque around the group center
        double buoyNetFy = 0.0;
        double buoyTorqueX = 0.0;
        double buoyTorqueZ = 0.0;
        int submergedCount = 0;
        // Block count used for averages and the submerged-majority test.
        int totalBlocks = pendingCapture != null ? pendingCapture.getBlocks().size() : 1;
        if (pendingCapture != null && physPivot != null) {
            // World-space centroid of the rotated block centres, including drift.
            double rComX = 0.0;
            double rComY = 0.0;
            double rComZ = 0.0;
            for (BlockGroupCapture.CapturedBlock b : pendingCapture.getBlocks()) {
                Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
                physRot.transform(lv);
                rComX += physPivot.x + lv.x + physOffX;
                rComY += physPivot.y + lv.y + physOffY;
                rComZ += physPivot.z + lv.z + physOffZ;
            }
            rComX /= totalBlocks;
            rComY /= totalBlocks;
            rComZ /= totalBlocks;
            for (BlockGroupCapture.CapturedBlock b : pendingCapture.getBlocks()) {
                Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
                physRot.transform(lv);
                double bx = physPivot.x + lv.x + physOffX;
                double by = physPivot.y + lv.y + physOffY;
                double bz = physPivot.z + lv.z + physOffZ;
                int ibx = (int) Math.floor(bx);
                int iby = (int) Math.floor(by);
                int ibz = (int) Math.floor(bz);
                // A block adds buoyancy only when its centre cell reports the fluid id isWater
                // checks for.
                if (!isWater(world, ibx, iby, ibz))
                    continue;
                submergedCount++;
                // depth = clamp(iby + 1 − (by − 0.5)). A block centred at 10.5 gives depth 1, and
                // one centred at 10.8 gives 11 − 10.3 = 0.7.
                double waterSurface = iby + 1.0;
                double depth = Math.max(0.0, Math.min(1.0, waterSurface - (by - 0.5)));
                double blockBuoyancy = BUOYANCY_PER_BLOCK * depth;
                buoyNetFy += blockBuoyancy;
                double rx = bx - rComX;
                double rz = bz - rComZ;
                // Buoyancy torque about the centroid: blocks on the +X side add to physAngZ, and
                // blocks on the +Z side subtract from physAngX.
                buoyTorqueX -= rz * blockBuoyancy;
                buoyTorqueZ += rx * blockBuoyancy;
            }
        }
        // Buoyancy and its torque apply only when the previous step left the body airborne.
        if (!physGrounded) {
            physVy += buoyNetFy;
            if (submergedCount > 0) {
                physAngX += buoyTorqueX * TORQUE_SCALE;
                physAngZ += buoyTorqueZ * TORQUE_SCALE;
            }
        }
        // Water drag needs more than half the blocks submerged. For example, with 5 blocks that
        // means 3 or more.
        boolean mostlySubmerged = submergedCount > totalBlocks / 2;
        double drag = mostlySubmerged ? WATER_DRAG : LINEAR_DRAG;
        physVx *= drag;
        physVy *= drag;
        physVz *= drag;
        // Any submerged block caps upward speed at 0.08 after drag.
        if (submergedCount > 0 && physVy > 0.08)
            physVy = 0.08;
        // Gravity is subtracted after drag, so it is not damped this step.
        physVy -= GRAVITY;
        double speed = Math.sqrt(physVx * physVx + physVy * physVy + physVz * physVz);
        // Scales the whole vector, so direction is kept. For example, speed 20 halves each
        // component.
        if (speed > MAX_VELOCITY) {
            double scale = MAX_VELOCITY / speed;
            physVx *= scale;
            physVy *= scale;
            physVz *= scale;
        }
        // Candidate offsets. Each axis sweep below can reject its own component.
        double nx = physOffX + physVx;
        double ny = physOffY + physVy;
        double nz = physOffZ + physVz;
        // X axis: step up one block if free above, otherwise bounce
        if (physVx != 0.0) {
            // X is tested alone. If the group is moving faster than STEP_MIN_SPEED and the spot
            // one block higher is clear, it gets an upward kick and stops in X instead of
            // bouncing.
            ContactResult xHit = sweepAxis(world, nx, physOffY, physOffZ);
            if (xHit.hit) {
                if (Math.abs(physVx) > STEP_MIN_SPEED && !sweepAxis(world, nx, physOffY + STEP_HEIGHT, physOffZ).hit) {
                    physVy = Math.max(physVy, STEP_CLIMB_VY);
                    physVx = 0.0;
                } else {
                    // Otherwise X reverses at 55% speed, or stops if below REST_THRESHOLD.
                    physVx = Math.abs(physVx) > REST_THRESHOLD ? -physVx * BOUNCE_FACTOR : 0.0;
                }
                nx = physOffX;
            }
        }
        // Grounded is recomputed from this step's contacts.
        physGrounded = false;
        ContactResult yHit = null;
        // Y axis: bounce along the contact's slope normal, or come to rest
        if (physVy != 0.0) {
            // The Y sweep uses the accepted X.
            yHit = sweepAxis(world, nx, ny, physOffZ);
            if (yHit.hit) {
                ny = physOffY;
                if (Math.abs(physVy) > REST_THRESHOLD) {
                    double imp = Math.abs(physVy);
                    applyContactTorque(yHit, imp, totalBlocks);
                    double[] sn = yHit.slopeNormal;
                    physVy = -imp * BOUNCE_FACTOR * Math.abs(sn[1]);
                    physVx += imp * BOUNCE_FACTOR * sn[0];
                    physVz += imp * BOUNCE_FACTOR * sn[2];
                } else {
                    // Vertical speed at or below 0.002 on contact stops and marks the body
                    // grounded.
                    physVy = 0.0;
                    physGrounded = true;
                }
            }
        }
        // Ground probe just below the current position
        ContactResult probe = sweepAxis(world, nx, physOffY - 0.01, physOffZ);
        // A probe 0.01 below the current offset marks ground contact and applies contact torque
        // with zero impulse, which applyContactTorque raises to 0.05.
        if (probe.hit) {
            physGrounded = true;
            applyContactTorque(probe, 0.0, totalBlocks);
        }
        if (!physGrounded && Math.abs(physVy) <= REST_THRESHOLD) {
        }
        // Z axis: step up one block if free above, otherwise bounce
        if (physVz != 0.0) {
            // The Z sweep uses the accepted X and Y, so the axes resolve in the order X, Y, Z.
            ContactResult zHit = sweepAxis(world, nx, ny, nz);
            if (zHit.hit) {
                if (Math.abs(physVz) > STEP_MIN_SPEED && !sweepAxis(world, nx, physOffY + STEP_HEIGHT, nz).hit) {
                    physVy = Math.max(physVy, STEP_CLIMB_VY);
                    physVz = 0.0;
                } else {
                    physVz = Math.abs(physVz) > REST_THRESHOLD ? -physVz * BOUNCE_FACTOR : 0.0;
                }
                nz = physOffZ;
            }
        }
        // Saved so riders are pushed by the actual displacement, including steering.
        double prevOffX = physOffX;
        double prevOffY = physOffY;
        double prevOffZ = physOffZ;
        physOffX = nx;
        physOffY = ny;
        physOffZ = nz;
        // Seated WASD displacement is applied directly, bypassing collision
        physOffX += wasdDx;
        physOffZ += wasdDz;
        // Steering displacement bypasses collision and is consumed once per step.
        wasdDx = 0.0;
        wasdDz = 0.0;
        double dxRider = physOffX - prevOffX;
        double dyRider = physOffY - prevOffY;
        double dzRider = physOffZ - prevOffZ;
        // Ground friction. For example, vx = 0.1 becomes 0.082, and components below 0.002 snap to
        // 0.
        if (physGrounded) {
            physVx *= GROUND_FRICTION;
            physVz *= GROUND_FRICTION;
            if (Math.abs(physVx) < REST_THRESHOLD)
                physVx = 0.0;
            if (Math.abs(physVz) < REST_THRESHOLD)
                physVz = 0.0;
        }
        // Airborne: gravity acting on each block tips the group around its center
        if (!physGrounded && pendingCapture != null) {
            // Airborne, each block's weight produces torque about the rotated centroid, so an
            // uneven group tips toward its heavier side.
            List<BlockGroupCapture.CapturedBlock> blocks = pendingCapture.getBlocks();
            double rComX = 0.0;
            double rComY = 0.0;
            double rComZ = 0.0;
            for (BlockGroupCapture.CapturedBlock b : blocks) {
                Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
                physRot.transform(lv);
                rComX += lv.x;
                rComY += lv.y;
                rComZ += lv.z;
            }
            int nb = blocks.size();
            rComX /= nb;
            rComY /= nb;
            rComZ /= nb;
            double torqueX = 0.0;
            double torqueZ = 0.0;
            for (BlockGroupCapture.CapturedBlock b : blocks) {
                Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
                physRot.transform(lv);
                double rx = lv.x - rComX;
                double rz = lv.z - rComZ;
                torqueX -= rz * GRAVITY * TORQUE_SCALE;
                torqueZ += rx * GRAVITY * TORQUE_SCALE;
            }
            physAngX += torqueX;
            physAngZ += torqueZ;
        }
        // Damping per step: 0.55 grounded, otherwise 0.70 when mostly submerged, otherwise 0.88.
        double angDamp = physGrounded ? 0.55 : mostlySubmerged ? WATER_ANG_DAMP : ANGULAR_DAMPING;
        physAngX *= angDamp;
        physAngY *= angDamp;
        physAngZ *= angDamp;
        // Small residual spin snaps to zero, so the body can come to rest.
        if (Math.abs(physAngX) < ANG_REST_THRESHOLD)
            physAngX = 0.0;
        if (Math.abs(physAngY) < ANG_REST_THRESHOLD)
            physAngY = 0.0;
        if (Math.abs(physAngZ) < ANG_REST_THRESHOLD)
            physAngZ = 0.0;
        // Pull pitch/roll back toward upright while keeping the current yaw
        float[] yxzCur = eulerYXZ(physRot);
        // Slerps toward a yaw-only orientation, 25% per step when pitch and roll spin have stopped
        // and 15% otherwise, then snaps once the tilt components fall below 0.0005.
        float physYawCur = yxzCur[1];
        boolean settled = physAngX == 0.0 && physAngZ == 0.0;
        float rate = settled ? 0.25f : 0.15f;
        Quaternionf upright = new Quaternionf().rotateY(physYawCur);
        physRot.slerp(upright, rate).normalize();
        if (Math.abs(physRot.x) < 0.0005f && Math.abs(physRot.z) < 0.0005f)
            physRot.identity().rotateY(physYawCur);
        // While seated, pitch and roll spin stay zero.
        if (wasSeatedLastTick) {
            physAngX = 0.0;
            physAngZ = 0.0;
        }
        // Spin is applied after uprighting, in X, Y, Z order, and renormalised.
        if (physAngX != 0.0 || physAngY != 0.0 || physAngZ != 0.0)
            physRot.rotateX((float) physAngX).rotateY((float) physAngY).rotateZ((float) physAngZ).normalize();
        if (++dbgImpulseTick % 40 == 1) {
            Vector3f dbgE = physRot.getEulerAnglesXYZ(new Vector3f());
            HytaleLogger.getLogger().atInfo().log(
                    "[RotDbg] angX=%.5f angY=%.5f angZ=%.5f rotX=%.3f rotY=%.3f rotZ=%.3f comOffX=%.3f comOffZ=%.3f blocks=%d",
                    physAngX, physAngY, physAngZ, dbgE.x, dbgE.y, dbgE.z, physComOffX, physComOffZ,
                    pendingCapture != null ? pendingCapture.getBlocks().size() : 0);
        }
        // Re-base the pivot once the offset grows large
        int spX = (int) Math.floor(physOffX + 0.5);
        // Re-base example: physOffX = 8.3 gives spX = floor(8.8) = 8, so the pivot gains 8 and the
        // offset becomes 0.3. Y is folded in only when X or Z triggers the re-base.
        int spY = (int) Math.floor(physOffY + 0.5);
        int spZ = (int) Math.floor(physOffZ + 0.5);
        // Keeps physOff small in X and Z.
        if (Math.abs(spX) >= 8 || Math.abs(spZ) >= 8) {
            physPivot = new Vector3i(physPivot.x + spX, physPivot.y + spY, physPivot.z + spZ);
            physOffX -= spX;
            physOffY -= spY;
            physOffZ -= spZ;
        }
        // Order after the pose is final: chunk loading, visuals and placeholders, rider push,
        // player impulses, then stored states tick.
        updatePhysChunkLoading(world);
        updateAnimationPhysics(world);
        // Riders are pushed only when the body actually moved this step.
        if (dxRider != 0.0 || dyRider != 0.0 || dzRider != 0.0)
            pushPlayersOnTop(world, dxRider, dyRider, dzRider);
        applyPlayerImpulses(world);
        RotaryStorageGrid.tickStoredBenches(world, dt);
        RotaryStorageGrid.tickStoredModdedStates(world, dt);
        RotaryStorageGrid.tickStoredBores(world, dt, lastSpeed);
    }

    /** Last known position of each nearby player, by entity index. */
    private final ConcurrentHashMap<Integer, double[]> playerPrevPos = new ConcurrentHashMap<>();
    private static int dbgImpulseTick = 0;
    private static volatile ComponentType blockMountComponentType;
    private static volatile boolean blockMountTypeResolved;
    /**
     * getFluidId caches this reflected method, resolved from the first chunk class it sees.
     */
    private static volatile Method fluidIdMethod;
    private static volatile boolean fluidIdMethodResolved;

    /** Players touching the group transfer part of their own movement to it. */
    private void applyPlayerImpulses(World world) {
        // Players close to the body who touch it transfer part of their own per-tick movement to
        // it.
        boolean dbg = ++dbgImpulseTick % 40 == 0;
        if (physPivot == null) {
            if (dbg)
                HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] physPivot null");
            return;
        }
        Store<EntityStore> es = getEntityStore(world);
        if (es == null) {
            if (dbg)
                HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] es null");
            return;
        }
        ComponentType tType = PlatformRiderSystem.getTransformType();
        if (tType == null) {
            if (dbg)
                HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] tType null");
            return;
        }
        Collection<?> players = PlatformRiderSystem.getPlayers(world);
        if (players == null || players.isEmpty()) {
            playerPrevPos.clear();
            if (dbg)
                HytaleLogger.getLogger().atInfo().log(
                        "[ImpulseDbg] players null/empty worldClass=%s", world.getClass().getName());
            if (dbg) {
                try {
                    for (Method m : world.getClass().getMethods()) {
                        if ((m.getName().contains("delegate") || m.getName().contains("unwrap")
                                || m.getName().contains("getWorld") || m.getName().contains("inner")
                                || m.getName().contains("actual")) && m.getParameterCount() == 0) {
                            HytaleLogger.getLogger().atInfo().log(
                                    "[ImpulseDbg] world proxy method: %s -> %s", m.getName(),
                                    m.getReturnType().getName());
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        // Proximity is measured from pivot plus drift, without the centre-of-mass offset.
        double groupCX = physPivot.x + physOffX;
        double groupCY = physPivot.y + physOffY;
        double groupCZ = physPivot.z + physOffZ;
        int blockCount = pendingCapture != null ? pendingCapture.getBlocks().size() : 1;
        // halfR = max(1.5, cbrt(n) × 0.8 + 1). For example, 8 blocks give 2.6, and 1 block gives
        // 1.8.
        double halfR = Math.max(1.5, Math.cbrt(blockCount) * 0.8 + 1.0);
        if (dbg) {
            HytaleLogger.getLogger().atInfo().log(
                    "[ImpulseDbg] players=%d group=(%.1f,%.1f,%.1f) halfR=%.1f coverage=%d",
                    players.size(), groupCX, groupCY, groupCZ, halfR, prevCoverage.size());
        }
        for (Object pr : players) {
            if (pr == null)
                continue;
            try {
                Ref<EntityStore> entRef = PlatformRiderSystem.getEntityRef(pr);
                if (entRef == null || !entRef.isValid()) {
                    if (dbg)
                        HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] entRef invalid");
                    continue;
                }
                Object transform = es.getComponent(entRef, tType);
                if (transform == null) {
                    if (dbg)
                        HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] transform null");
                    continue;
                }
                double px = PlatformRiderSystem.getX(transform);
                double py = PlatformRiderSystem.getY(transform);
                double pz = PlatformRiderSystem.getZ(transform);
                int key = entRef.getIndex();
                // Position is stored on every pass, so a player's first sighting gives zero
                // impulse.
                double[] prev = playerPrevPos.get(key);
                playerPrevPos.put(key, new double[] { px, py, pz });
                if (dbg) {
                    HytaleLogger.getLogger().atInfo().log(
                            "[ImpulseDbg] player pos=(%.2f,%.2f,%.2f) dToGroup=(%.2f,%.2f,%.2f) halfR=%.1f",
                            px, py, pz, Math.abs(px - groupCX), Math.abs(py - groupCY),
                            Math.abs(pz - groupCZ), halfR);
                }
                // Box test: X and Z within halfR + 1, and Y within halfR + 2.
                if (Math.abs(px - groupCX) > halfR + 1.0 || Math.abs(py - groupCY) > halfR + 2.0
                        || Math.abs(pz - groupCZ) > halfR + 1.0) {
                    if (dbg)
                        HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] proximity fail");
                    continue;
                }
                boolean onTop = false;
                boolean onSide = false;
                // Contact uses the visuals' coverage cells. A player is on top when within 1 block
                // horizontally with feet between top − 0.05 and top + 0.4, and on the side when
                // the 1.8-tall span overlaps the cell. On top takes precedence.
                contactSearch:
                for (List<Vector3i> cells : prevCoverage) {
                    if (cells == null)
                        continue;
                    for (Vector3i cell : cells) {
                        double cellTopY = cell.y + 1.0;
                        boolean xzMatch = Math.abs(px - (cell.x + 0.5)) <= 1.0
                                && Math.abs(pz - (cell.z + 0.5)) <= 1.0;
                        if (!xzMatch)
                            continue;
                        if (py >= cellTopY - 0.05 && py <= cellTopY + 0.4) {
                            onTop = true;
                            break contactSearch;
                        }
                        if (py + 1.8 > cell.y && py < cellTopY)
                            onSide = true;
                    }
                }
                if (dbg)
                    HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] contact onTop=%b onSide=%b", onTop, onSide);
                if (!onTop && !onSide)
                    continue;
                double dvx = 0.0;
                double dvy = 0.0;
                double dvz = 0.0;
                if (prev != null) {
                    dvx = px - prev[0];
                    dvy = py - prev[1];
                    dvz = pz - prev[2];
                }
                HytaleLogger.getLogger().atInfo().log(
                        "[ImpulseDbg] APPLYING impulse dv=(%.4f,%.4f,%.4f) onTop=%b", dvx, dvy, dvz, onTop);
                // Standing on top only pushes down; side contact pushes along the player's motion
                if (onTop) {
                    // Standing on top transmits only downward movement. For example, dvy = −0.1
                    // adds −0.015.
                    if (dvy < 0.0)
                        physVy += dvy * PLAYER_IMPULSE_SCALE;
                    continue;
                }
                // Side contact transmits all three components of the player's movement.
                physVx += dvx * PLAYER_IMPULSE_SCALE;
                physVy += dvy * PLAYER_IMPULSE_SCALE;
                physVz += dvz * PLAYER_IMPULSE_SCALE;
            } catch (Throwable t) {
                if (dbg)
                    HytaleLogger.getLogger().atInfo().log("[ImpulseDbg] exception: " + t);
            }
        }
    }

    private static ComponentType<?, ?> resolveBlockMountComponentType() {
        if (blockMountTypeResolved)
            return blockMountComponentType;
        synchronized (LinearActuatorState.class) {
            if (blockMountTypeResolved)
                return blockMountComponentType;
            try {
                Class<?> cls = Class.forName("com.hypixel.hytale.builtin.mounts.BlockMountComponent");
                Method m = cls.getMethod("getComponentType");
                blockMountComponentType = (ComponentType) m.invoke(null);
            } catch (Throwable ignored) {
            }
            blockMountTypeResolved = true;
        }
        return blockMountComponentType;
    }

    private static boolean isBlockMountOccupied(Store<ChunkStore> chunkStore, Vector3i blockPos,
            ComponentType<?, ?> bmc) {
        if (chunkStore == null || bmc == null)
            return false;
        try {
            ChunkStore cs = chunkStore.getExternalData();
            if (cs == null)
                return false;
            long chunkIdx = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(blockPos.x),
                    ChunkUtil.chunkCoordinate(blockPos.z));
            Ref<ChunkStore> colRef = cs.getChunkReference(chunkIdx);
            if (colRef == null)
                return false;
            Object bmComp = chunkStore.getComponent(colRef, (ComponentType) bmc);
            if (bmComp == null)
                return false;
            Method getSeated = bmComp.getClass().getMethod("getSeatedEntities");
            Collection<?> seated = (Collection<?>) getSeated.invoke(bmComp);
            return seated != null && !seated.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Store<ChunkStore> getChunkStore(World world) {
        try {
            return world.getChunkStore().getStore();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Adds the given force to every player standing on top of the group. */
    private void pushPlayersOnTop(World world, double fx, double fy, double fz) {
        // Uses the visuals' coverage cells with a looser band than applyPlayerImpulses: feet from
        // top − 0.2 to top + 2.0, within 1 block horizontally.
        if (prevCoverage.isEmpty())
            return;
        HytaleLogger.getLogger().atFine().log(
                "[Rider] pushPlayersOnTop delta=%.4f,%.4f,%.4f coverage=%d", fx, fy, fz, prevCoverage.size());
        Store<EntityStore> es = getEntityStore(world);
        if (es == null)
            return;
        ComponentType tType = PlatformRiderSystem.getTransformType();
        if (tType == null)
            return;
        ComponentType vType = PlatformRiderSystem.getVelocityType();
        Collection<?> players = PlatformRiderSystem.getPlayers(world);
        if (players == null || players.isEmpty())
            return;
        for (Object pr : players) {
            if (pr == null)
                continue;
            try {
                Ref<EntityStore> entRef = PlatformRiderSystem.getEntityRef(pr);
                if (entRef == null || !entRef.isValid())
                    continue;
                Object transform = es.getComponent(entRef, tType);
                if (transform == null)
                    continue;
                double px = PlatformRiderSystem.getX(transform);
                double py = PlatformRiderSystem.getY(transform);
                double pz = PlatformRiderSystem.getZ(transform);
                boolean onTop = false;
                topSearch:
                for (List<Vector3i> cells : prevCoverage) {
                    if (cells == null)
                        continue;
                    for (Vector3i cell : cells) {
                        double cellTopY = cell.y + 1.0;
                        if (Math.abs(px - (cell.x + 0.5)) <= 1.0 && Math.abs(pz - (cell.z + 0.5)) <= 1.0
                                && py >= cellTopY - 0.2 && py <= cellTopY + 2.0) {
                            onTop = true;
                            break topSearch;
                        }
                    }
                }
                if (!onTop) {
                    HytaleLogger.getLogger().atFine().log(
                            "[Rider] player at %.2f,%.2f,%.2f not on top", px, py, pz);
                } else {
                    HytaleLogger.getLogger().atFine().log(
                            "[Rider] player on top, applying %.4f,%.4f,%.4f", fx, fy, fz);
                    PlatformRiderSystem.addForceToPlayer(es, entRef, vType, fx, fy, fz);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private boolean groupCollidesAt(World world, double ox, double oy, double oz) {
        if (pendingCapture == null || physPivot == null)
            return false;
        for (BlockGroupCapture.CapturedBlock b : pendingCapture.getBlocks()) {
            Vector3f localOff = new Vector3f(b.dx(), b.dy(), b.dz());
            physRot.transform(localOff);
            int wx = (int) Math.floor(physPivot.x + localOff.x + ox + 0.5);
            int wy = (int) Math.floor(physPivot.y + localOff.y + oy);
            int wz = (int) Math.floor(physPivot.z + localOff.z + oz + 0.5);
            if (isSolid(world, wx, wy, wz))
                return true;
        }
        return false;
    }

    /** Result of a collision sweep: number of blocked cells, mean lever arm and contact normal. */
    private static final class ContactResult {
        final boolean hit;
        final int contactCount;
        final double armX;
        final double armY;
        final double armZ;
        /**
         * Contact normal. The no-hit constructor sets it to straight up.
         */
        final double[] slopeNormal;

        /**
         * No contact: zero count and arm.
         */
        ContactResult() {
            hit = false;
            contactCount = 0;
            armX = 0.0;
            armY = 0.0;
            armZ = 0.0;
            slopeNormal = new double[] { 0.0, 1.0, 0.0 };
        }

        ContactResult(int count, double ax, double ay, double az, double[] sn) {
            hit = true;
            contactCount = count;
            armX = ax;
            armY = ay;
            armZ = az;
            slopeNormal = sn;
        }

        double torqueArm(int axis) {
            return axis == 0 ? armX : axis == 1 ? armY : armZ;
        }
    }

    /** Tests the whole group at the given offset against solid world blocks. */
    private ContactResult sweepAxis(World world, double ox, double oy, double oz) {
        // Tests every rotated block at the given offset. X and Z round to the nearest cell and Y
        // floors. Blocked cells yield their mean arm from the centroid and the slope normal of the
        // first blocked cell.
        if (pendingCapture == null || physPivot == null)
            return new ContactResult();
        List<BlockGroupCapture.CapturedBlock> blocks = pendingCapture.getBlocks();
        double comWx = 0.0;
        double comWy = 0.0;
        double comWz = 0.0;
        for (BlockGroupCapture.CapturedBlock b : blocks) {
            Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
            physRot.transform(lv);
            comWx += physPivot.x + lv.x + ox;
            comWy += physPivot.y + lv.y + oy;
            comWz += physPivot.z + lv.z + oz;
        }
        int total = blocks.size();
        comWx /= total;
        comWy /= total;
        comWz /= total;
        double sumArmX = 0.0;
        double sumArmY = 0.0;
        double sumArmZ = 0.0;
        int count = 0;
        int firstCx = 0;
        int firstCy = 0;
        int firstCz = 0;
        for (BlockGroupCapture.CapturedBlock b : blocks) {
            Vector3f lv = new Vector3f(b.dx(), b.dy(), b.dz());
            physRot.transform(lv);
            int wx = (int) Math.floor(physPivot.x + lv.x + ox + 0.5);
            int wy = (int) Math.floor(physPivot.y + lv.y + oy);
            int wz = (int) Math.floor(physPivot.z + lv.z + oz + 0.5);
            // The actuator's own cell never blocks the group
            if (!isSolid(world, wx, wy, wz) || cachedPosition != null && wx == cachedPosition.x
                    && wy == cachedPosition.y && wz == cachedPosition.z)
                continue;
            // The arm runs from the centroid to the contact cell centre.
            double cpX = wx + 0.5;
            double cpY = wy + 0.5;
            double cpZ = wz + 0.5;
            sumArmX += cpX - comWx;
            sumArmY += cpY - comWy;
            sumArmZ += cpZ - comWz;
            if (count == 0) {
                firstCx = wx;
                firstCy = wy;
                firstCz = wz;
            }
            count++;
        }
        // A sweep that finds nothing returns the no-hit result.
        if (count == 0)
            return new ContactResult();
        double invN = 1.0 / count;
        double[] sn = slopeNormalAt(world, firstCx, firstCy, firstCz);
        return new ContactResult(count, sumArmX * invN, sumArmY * invN, sumArmZ * invN, sn);
    }

    /** Converts an off-center contact into spin; broad contacts stop the spin. */
    private void applyContactTorque(ContactResult hit, double imp, int totalBlocks) {
        // Broad contact, meaning 3 or more cells and more than half the blocks, stops all spin.
        // For example, with 10 blocks, 6 contacts stop it and 4 do not.
        int n = hit.contactCount;
        if (n == 0)
            return;
        if (n >= 3 && n > totalBlocks / 2) {
            physAngX = 0.0;
            physAngY = 0.0;
            physAngZ = 0.0;
            return;
        }
        // A single contact spins by its arm. For example, an arm X of 1 with impulse 0.4 gives
        // scale 0.1 and physAngZ += 0.1.
        if (n == 1) {
            double leverX = hit.armX;
            double leverZ = hit.armZ;
            double scale = COLLISION_SPIN_SCALE * (imp > 0.0 ? imp : 0.05);
            physAngX += -leverZ * scale;
            physAngZ += leverX * scale;
            return;
        }
        // Several contacts use the negated mean arm at half scale.
        double comOffX = -hit.armX;
        double comOffZ = -hit.armZ;
        double scale = COLLISION_SPIN_SCALE * (imp > 0.0 ? imp : 0.05) * 0.5;
        physAngX += -comOffZ * scale;
        physAngZ += comOffX * scale;
    }

    /** Normal of a contact cell, built from the directions of its non-solid neighbours. */
    private double[] slopeNormalAt(World world, int cx, int cy, int cz) {
        // Sums directions toward non-solid neighbours and normalises. Only top open gives (0,1,0),
        // and top plus +X gives (0.707,0.707,0). Enclosed cells or cancelling sides give straight
        // up.
        double nx = 0.0;
        double ny = 0.0;
        double nz = 0.0;
        for (int[] f : FACE_OFFSETS) {
            if (!isSolid(world, cx + f[0], cy + f[1], cz + f[2])) {
                nx += f[0];
                ny += f[1];
                nz += f[2];
            }
        }
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return len < 1e-06 ? new double[] { 0.0, 1.0, 0.0 } : new double[] { nx / len, ny / len, nz / len };
    }

    /** Wraps an angle into [-π, π]. */
    private static float clampEuler(float a) {
        // Loops, so values several turns out of range still wrap.
        while (a > Math.PI)
            a -= (float) (2 * Math.PI);
        while (a < -Math.PI)
            a += (float) (2 * Math.PI);
        return a;
    }

    /**
     * Looks up getFluidId or fluidIdAt with three parameters once. It returns 0 when no such
     * method exists, the call fails, or the result is not a Number.
     */
    private static int getFluidId(WorldChunk chunk, int x, int y, int z) {
        try {
            if (!fluidIdMethodResolved) {
                synchronized (LinearActuatorState.class) {
                    if (!fluidIdMethodResolved) {
                        for (Method m : chunk.getClass().getMethods()) {
                            String n = m.getName();
                            if ((n.equals("getFluidId") || n.equals("fluidIdAt")) && m.getParameterCount() == 3) {
                                m.setAccessible(true);
                                fluidIdMethod = m;
                                break;
                            }
                        }
                        fluidIdMethodResolved = true;
                    }
                }
            }
            if (fluidIdMethod == null)
                return 0;
            Object r = fluidIdMethod.invoke(chunk, x, y, z);
            return r instanceof Number ? ((Number) r).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Unloaded chunks and failures count as not water. Otherwise it compares against the fixed
     * fluid id 7.
     */
    private boolean isWater(World world, int wx, int wy, int wz) {
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null)
                return false;
            return getFluidId(chunk, wx, wy, wz) == 7;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True for any non-air block other than the pivot placeholder. */
    private boolean isSolid(World world, int wx, int wy, int wz) {
        // Unloaded chunks, null or empty ids, the placeholder, and asset index 0 or MIN_VALUE all
        // count as not solid.
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null)
                return false;
            BlockType bt = chunk.getBlockType(wx, wy, wz);
            if (bt == null)
                return false;
            String id = bt.getId();
            if (id == null || id.isEmpty())
                return false;
            if (PLACEHOLDER_ID.equals(id))
                return false;
            int idx = BlockType.getAssetMap().getIndex(id);
            return idx != Integer.MIN_VALUE && idx != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Moves block entities, placeholders and the vehicle root to the current physics pose. */
    private void updateAnimationPhysics(World world) {
        // Places each visual at the rotated block centre plus pivot and drift, diffs its
        // placeholder coverage, and moves the root entity.
        if (pendingCapture == null || animEntities.isEmpty() || physPivot == null)
            return;
        Store<EntityStore> es = getEntityStore(world);
        if (es == null)
            return;
        List<BlockGroupCapture.CapturedBlock> blocks = pendingCapture.getBlocks();
        for (int i = 0; i < blocks.size() && i < animEntities.size(); i++) {
            Ref<EntityStore> ref = animEntities.get(i);
            if (ref == null || !ref.isValid())
                continue;
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
            physRot.transform(lv);
            double bx = physPivot.x + lv.x + physOffX;
            // Subtracting 0.5 puts the entity at the block's floor height, the same convention
            // startAnimation uses.
            double by = physPivot.y + lv.y + physOffY - 0.5;
            double bz = physPivot.z + lv.z + physOffZ;
            float bex;
            float bey;
            float bez;
            // Pure yaw adds 2·atan2(y, w) to the block's own yaw. Otherwise the body rotation is
            // composed with the block rotation and decomposed into YXZ Euler angles.
            if (Math.abs(physRot.x) < 0.0001f && Math.abs(physRot.z) < 0.0001f) {
                // Pure yaw: add it to the block's own rotation
                float physYawCur = 2.0f * (float) Math.atan2(physRot.y, physRot.w);
                float[] base = indexToEulerRad(b.rotation());
                bex = base[0];
                bey = clampEuler(base[1] + physYawCur);
                bez = base[2];
            } else {
                Quaternionf composed = new Quaternionf(physRot).mul(indexToQuat(b.rotation()));
                float[] yxz = eulerYXZ(composed);
                bex = clampEuler(yxz[0]);
                bey = clampEuler(yxz[1]);
                bez = clampEuler(yxz[2]);
            }
            float scale = i < blockScales.size() ? blockScales.get(i) : 1.0f;
            List<Vector3i> newCov = computeCoverage(bx, by, bz, scale);
            Vector3i origPos = new Vector3i(physPivot.x + b.dx(), physPivot.y + b.dy(), physPivot.z + b.dz());
            Integer slot = RotaryStorageGrid.slotForOrigin(origPos);
            if (slot != null) {
                RotaryStorageGrid.setCurrentPos(slot, (int) Math.floor(bx), (int) Math.floor(by),
                        (int) Math.floor(bz));
            }
            // New cells get placeholders. Old cells are cleared unless another block still covers
            // them.
            if (i < prevCoverage.size()) {
                List<Vector3i> oldCov = prevCoverage.get(i);
                for (Vector3i c : newCov) {
                    if (!coverageContains(oldCov, c.x, c.y, c.z)) {
                        placePlaceholderAt(world, c.x, c.y, c.z);
                        ShadowBlockRegistry.put(c, b.blockTypeId(), origPos);
                    }
                }
                for (Vector3i c : oldCov) {
                    if (!coverageContains(newCov, c.x, c.y, c.z) && !coveredByOther(i, c)) {
                        clearPlaceholderAt(world, c.x, c.y, c.z);
                        ShadowBlockRegistry.remove(c);
                    }
                }
                prevCoverage.set(i, newCov);
            }
            updateEntityTransform(es, ref, bx, by, bz, bex, bey, bez);
        }
        // The root entity follows pivot plus drift with the rider yaw.
        if (vehicleRootRef != null && vehicleRootRef.isValid()) {
            double vx = physPivot.x + physOffX;
            double vy = physPivot.y + physOffY;
            double vz = physPivot.z + physOffZ;
            updateEntityTransform(es, vehicleRootRef, vx, vy, vz, 0f, physYaw, 0f);
        }
    }

    /**
     * True when a block other than block i covers the cell. A cell that block i leaves may be one
     * that another block has just moved into, or has not left yet, and keeps its placeholder.
     */
    private boolean coveredByOther(int i, Vector3i c) {
        // Lower indices already hold this tick's coverage, while higher ones still hold last
        // tick's.
        for (int j = 0; j < prevCoverage.size(); j++)
            if (j != i && coverageContains(prevCoverage.get(j), c.x, c.y, c.z))
                return true;
        return false;
    }

    /** Moves block entities and placeholders along the stroke direction for progress t. */
    private void updateAnimation(World world, double t) {
        // Position is cached + dx + 0.5 + dir × distance × t. For example, +X, distance 3 and t =
        // 0.5 give +1.5.
        if (pendingCapture == null || animEntities.isEmpty())
            return;
        int animFace = strokeFace >= 0 && strokeFace < 6 ? strokeFace
                : lockedFace >= 0 && lockedFace < 6 ? lockedFace : -1;
        int[] dir = animFace >= 0 ? FACE_OFFSETS[animFace] : new int[] { 0, 0, 0 };
        Store<EntityStore> es = getEntityStore(world);
        if (es == null)
            return;
        List<BlockGroupCapture.CapturedBlock> blocks = pendingCapture.getBlocks();
        for (int i = 0; i < blocks.size() && i < animEntities.size(); i++) {
            Ref<EntityStore> ref = animEntities.get(i);
            if (ref == null || !ref.isValid())
                continue;
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            double wx = cachedPosition.x + b.dx() + 0.5 + dir[0] * strokeDistance * t;
            double wy = cachedPosition.y + b.dy() + dir[1] * strokeDistance * t;
            double wz = cachedPosition.z + b.dz() + 0.5 + dir[2] * strokeDistance * t;
            float[] euler = indexToEulerRad(b.rotation());
            float scale = i < blockScales.size() ? blockScales.get(i) : 1.0f;
            List<Vector3i> newCov = computeCoverage(wx, wy, wz, scale);
            Vector3i origPos = new Vector3i(cachedPosition.x + b.dx(), cachedPosition.y + b.dy(),
                    cachedPosition.z + b.dz());
            Integer slot = RotaryStorageGrid.slotForOrigin(origPos);
            if (slot != null) {
                RotaryStorageGrid.setCurrentPos(slot, (int) Math.floor(wx), (int) Math.floor(wy),
                        (int) Math.floor(wz));
            }
            // Placeholders point interactions at the stored block when there is one
            Vector3i storPos = RotaryStorageGrid.getStoragePos(origPos);
            // Placeholders point at the storage position when one exists, so interactions reach
            // the stored block state.
            Vector3i interactTarget = storPos != null ? storPos : origPos;
            if (i < prevCoverage.size()) {
                List<Vector3i> oldCov = prevCoverage.get(i);
                for (Vector3i c : newCov) {
                    if (!coverageContains(oldCov, c.x, c.y, c.z)) {
                        placePlaceholderAt(world, c.x, c.y, c.z);
                        ShadowBlockRegistry.put(c, b.blockTypeId(), interactTarget);
                    }
                }
                for (Vector3i c : oldCov) {
                    if (!coverageContains(newCov, c.x, c.y, c.z) && !coveredByOther(i, c)) {
                        clearPlaceholderAt(world, c.x, c.y, c.z);
                        ShadowBlockRegistry.remove(c);
                    }
                }
                prevCoverage.set(i, newCov);
            }
            updateEntityTransform(es, ref, wx, wy, wz, euler[0], euler[1], euler[2]);
        }
    }

    /**
     * Removes min(distance, quantity). On the stroke path the earlier check guarantees the
     * quantity is at least distance.
     */
    private void consumeChains() {
        ItemStack chainStack = chainInventory.getItemStack((short) 0);
        if (chainStack == null)
            return;
        int consume = Math.min(strokeDistance, chainStack.getQuantity());
        chainInventory.removeItemStackFromSlot((short) 0, consume, true, false);
    }

    /** Releases every chunk kept loaded for free physics and stops forcing the origin chunk to tick. */
    private void releasePhysChunkLoading(World world) {
        // Turns off forced ticking at the origin cell, drops keep-loaded on all kept chunks, and
        // resets the indices.
        if (physOriginChunkIdx >= 0L || !physKeptChunks.isEmpty()) {
            HytaleLogger.getLogger().atInfo().log(
                    "[PhysDiag] releasePhysChunkLoading at %s phase=%d keptChunks=%d", cachedPosition,
                    phase, physKeptChunks.size());
        }
        // Uses the kept chunk instance, or the in-memory chunk if it was not kept.
        if (physOriginChunkIdx >= 0L) {
            WorldChunk orig = physKeptChunks.get(physOriginChunkIdx);
            if (orig == null)
                orig = world.getChunkIfInMemory(physOriginChunkIdx);
            if (orig != null) {
                try {
                    orig.setTicking(cachedPosition.x, cachedPosition.y, cachedPosition.z, false);
                } catch (Throwable ignored) {
                }
            }
        }
        for (WorldChunk c : physKeptChunks.values()) {
            try {
                c.removeKeepLoaded();
            } catch (Throwable ignored) {
            }
        }
        physKeptChunks.clear();
        physRequestedChunks.clear();
        physOriginChunkIdx = -1L;
        physOriginChunk = null;
    }

    /** Keeps the origin chunk and all chunks under and around the moving group loaded. */
    private void updatePhysChunkLoading(World world) {
        // Without a body, releases everything. Otherwise it keeps the origin chunk, each block's
        // chunk, and the 3×3 chunks around the body loaded.
        if (pendingCapture == null || physPivot == null) {
            releasePhysChunkLoading(world);
            return;
        }
        Set<Long> neededIdxs = new HashSet<>();
        if (physOriginChunkIdx >= 0L)
            neededIdxs.add(physOriginChunkIdx);
        neededIdxs.add(ChunkUtil.indexChunkFromBlock(10000000, 10000000));
        for (BlockGroupCapture.CapturedBlock b : pendingCapture.getBlocks()) {
            Vector3f lv = new Vector3f(b.dx() + 0.5f, b.dy() + 0.5f, b.dz() + 0.5f);
            physRot.transform(lv);
            int wx = (int) (physPivot.x + lv.x + physOffX);
            int wz = (int) (physPivot.z + lv.z + physOffZ);
            neededIdxs.add(ChunkUtil.indexChunkFromBlock(wx, wz));
        }
        int centerBX = (int) (physPivot.x + physOffX);
        int centerBZ = (int) (physPivot.z + physOffZ);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                neededIdxs.add(ChunkUtil.indexChunkFromBlock(centerBX + dx * 16, centerBZ + dz * 16));
            }
        }
        // Request each missing chunk once
        for (long idx : neededIdxs) {
            // A missing chunk is requested once per session.
            if (world.getChunkIfInMemory(idx) == null && physRequestedChunks.add(idx)) {
                try {
                    world.getChunk(idx);
                } catch (Throwable ignored) {
                }
            }
        }
        // A chunk whose instance changed releases the old instance and keeps the new one. The
        // origin chunk also has ticking re-enabled at the actuator cell.
        for (long idx : neededIdxs) {
            WorldChunk current = world.getChunkIfInMemory(idx);
            if (current == null)
                continue;
            WorldChunk prev = physKeptChunks.get(idx);
            if (prev != current) {
                if (prev != null) {
                    try {
                        prev.removeKeepLoaded();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    current.addKeepLoaded();
                } catch (Throwable ignored) {
                }
                physKeptChunks.put(idx, current);
                if (idx == physOriginChunkIdx) {
                    physOriginChunk = current;
                    try {
                        current.setTicking(cachedPosition.x, cachedPosition.y, cachedPosition.z, true);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // Chunks no longer needed lose their keep-loaded mark.
        physKeptChunks.entrySet().removeIf(entry -> {
            if (neededIdxs.contains(entry.getKey()))
                return false;
            try {
                entry.getValue().removeKeepLoaded();
            } catch (Throwable ignored) {
            }
            return true;
        });
        // Every kept chunk's keep-alive timer is reset on each call.
        for (WorldChunk c : physKeptChunks.values()) {
            try {
                c.resetKeepAlive();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Every 5th call, mirrors block-type changes at the original positions onto the physics entities. */
    private void updateStateVariants(World world) {
        if (pendingCapture == null || physPivot == null)
            return;
        if (++stateVariantTick % 5 != 0)
            return;
        Store<EntityStore> es = getEntityStore(world);
        if (es == null)
            return;
        List<BlockGroupCapture.CapturedBlock> blocks = pendingCapture.getBlocks();
        for (int i = 0; i < blocks.size() && i < animEntities.size() && i < capturedBlockTypeIds.size(); i++) {
            Ref<EntityStore> ref = animEntities.get(i);
            if (ref == null || !ref.isValid())
                continue;
            BlockGroupCapture.CapturedBlock b = blocks.get(i);
            int origX = physPivot.x + b.dx();
            int origY = physPivot.y + b.dy();
            int origZ = physPivot.z + b.dz();
            try {
                WorldChunk wc = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(origX, origZ));
                if (wc == null)
                    continue;
                BlockType bt = wc.getBlockType(origX, origY, origZ);
                if (bt == null)
                    continue;
                String newId = bt.getId();
                if (newId != null && !newId.equals(capturedBlockTypeIds.get(i))) {
                    capturedBlockTypeIds.set(i, newId);
                    CompatEntitySpawn.replaceBlockType(es, ref, newId);
                    int btIdx = BlockType.getAssetMap().getIndex(newId);
                    if (btIdx != Integer.MIN_VALUE) {
                        BlockType newBt = BlockType.getAssetMap().getAsset(btIdx);
                        if (newBt != null) {
                            String anim = newBt.getCustomModelAnimation();
                            if (anim != null && !anim.isEmpty()) {
                                ActiveAnimationComponent aac = new ActiveAnimationComponent();
                                aac.setPlayingAnimation(AnimationSlot.Movement, anim);
                                es.putComponent(ref, ActiveAnimationComponent.getComponentType(), aac);
                            }
                        }
                    }
                    HytaleLogger.getLogger().atInfo().log(
                            "[PhysState] block state variant updated at (%d,%d,%d): %s",
                            origX, origY, origZ, newId);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Removes all visuals, placeholders, registry entries, kept chunks and riders,
     * and takes back any chains still placed in the world.
     */
    public void clearAllAnimationState(World world) {
        // Removes the physics-active entry, releases chunks, clears placeholders and shadow
        // entries, removes entities, forgets riders, and takes back laid chains.
        PHYSICS_ACTIVE.remove(VectorCompat.posKey(cachedPosition));
        if (phase == PHASE_FREE_PHYSICS) {
            StackTraceElement[] st = new Throwable().getStackTrace();
            String caller1 = st.length > 1 ? st[1].toString() : "?";
            String caller2 = st.length > 2 ? st[2].toString() : "?";
            HytaleLogger.getLogger().atWarning().log(
                    "[PhysDiag] clearAllAnimationState DURING FREE_PHYSICS at %s — caller: %s ← %s",
                    cachedPosition, caller1, caller2);
        }
        releasePhysChunkLoading(world);
        capturedBlockTypeIds.clear();
        // Only placeholder cells are cleared, so real blocks in covered cells are kept.
        for (List<Vector3i> cov : prevCoverage) {
            for (Vector3i c : cov) {
                clearPlaceholderAt(world, c.x, c.y, c.z);
                ShadowBlockRegistry.remove(c);
            }
        }
        prevCoverage.clear();
        blockScales.clear();
        Store<EntityStore> es = getEntityStore(world);
        // Shadow entries for each entity are removed before the entity itself.
        for (Ref<EntityStore> ref : animEntities) {
            if (ref == null)
                continue;
            ShadowBlockRegistry.Entry se = ShadowBlockRegistry.getByEntity(ref);
            if (se != null)
                ShadowBlockRegistry.removeEntityByOrigPos(se.originalPos());
            ShadowBlockRegistry.removeEntity(ref);
            try {
                if (es != null)
                    es.removeEntity(ref, RemoveReason.REMOVE);
            } catch (Throwable ignored) {
            }
        }
        animEntities.clear();
        for (Vector3i sPos : physStoragePositions)
            ShadowBlockRegistry.removeEntityByOrigPos(sPos);
        physStoragePositions.clear();
        dismountAllRiders(world);
        if (vehicleRootRef != null) {
            try {
                if (es != null)
                    es.removeEntity(vehicleRootRef, RemoveReason.REMOVE);
            } catch (Throwable ignored) {
            }
            vehicleRootRef = null;
        }
        // Chain recovery matches tickRemoveChains down to zero: refunds only cells still holding
        // chains, and removes every laid step from the group.
        if (chainsPlaced > 0 && strokeFace >= 0 && strokeFace < 6) {
            int[] dir = FACE_OFFSETS[strokeFace];
            int recovered = 0;
            for (int step = chainsPlaced; step >= 1; step--) {
                int cx = cachedPosition.x + dir[0] * step;
                int cy = cachedPosition.y + dir[1] * step;
                int cz = cachedPosition.z + dir[2] * step;
                try {
                    WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(cx, cz));
                    if (chunk != null) {
                        BlockType bt = chunk.getBlockType(cx, cy, cz);
                        if (bt != null && CHAIN_ITEM_ID.equals(bt.getId())) {
                            chunk.setBlock(cx, cy, cz, 0, BlockType.EMPTY, 0, 0, 0x106);
                            recovered++;
                        }
                        if (captureGroupId != null)
                            CaptureGroupRegistry.removeBlock(captureGroupId, new Vector3i(cx, cy, cz));
                    }
                } catch (Throwable ignored) {
                }
            }
            if (recovered > 0) {
                ItemStack cur = chainInventory.getItemStack((short) 0);
                int existing = (cur != null && !cur.isEmpty()) ? cur.getQuantity() : 0;
                chainInventory.setItemStackForSlot((short) 0, new ItemStack(CHAIN_ITEM_ID, existing + recovered, null));
            }
            chainsPlaced = 0;
        }
    }

    /**
     * Swaps the block type shown by the physics entity registered for the original
     * position (bx,by,bz) and starts the new type's animation, if it has one.
     * Returns false when no valid entity is registered there or the update failed.
     */
    public static boolean updatePhysicsEntityState(int bx, int by, int bz, String newBlockTypeId) {
        // Returns false when no valid entity is registered at the original position.
        Ref<EntityStore> ref = ShadowBlockRegistry.getEntityByOrigPos(bx, by, bz);
        if (ref == null || !ref.isValid())
            return false;
        try {
            Store<EntityStore> store = ref.getStore();
            if (store == null)
                return false;
            CompatEntitySpawn.replaceBlockType(store, ref, newBlockTypeId);

            // If the new block type has an animation, update the entity's
            // ActiveAnimationComponent.
            int btIdx = BlockType.getAssetMap().getIndex(newBlockTypeId);
            if (btIdx != Integer.MIN_VALUE) {
                BlockType bt = BlockType.getAssetMap().getAsset(btIdx);
                if (bt != null) {
                    String anim = bt.getCustomModelAnimation();
                    HytaleLogger.getLogger().atInfo().log(
                            "[PhysAnim] updatePhysicsEntityState (%d,%d,%d) → '%s' anim='%s'",
                            bx, by, bz, newBlockTypeId, anim);
                    if (anim != null && !anim.isEmpty()) {
                        anim = extractAnimName(anim);
                        ActiveAnimationComponent aac = new ActiveAnimationComponent();
                        aac.setPlayingAnimation(AnimationSlot.Movement, anim);
                        store.putComponent(ref, ActiveAnimationComponent.getComponentType(), aac);
                    }
                }
            } else {
                HytaleLogger.getLogger().atWarning().log(
                        "[PhysAnim] updatePhysicsEntityState (%d,%d,%d) — blockTypeId '%s' not found in asset map",
                        bx, by, bz, newBlockTypeId);
            }
            // Returns true even when the type is missing from the asset map, because the visual
            // swap was still attempted.
            return true;
        } catch (Throwable t) {
            HytaleLogger.getLogger().atFine().log(
                    "[PhysAnim] updatePhysicsEntityState (%d,%d,%d) → %s failed: %s",
                    bx, by, bz, newBlockTypeId, t);
            return false;
        }
    }

    /**
     * Writes the placeholder only into air, empty or placeholder cells. A real block is never
     * overwritten.
     */
    static void placePlaceholderAt(World world, int wx, int wy, int wz) {
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null)
                return;
            BlockType existing = chunk.getBlockType(wx, wy, wz);
            if (existing != null) {
                String eid = existing.getId();
                if (eid != null && !eid.isEmpty() && !PLACEHOLDER_ID.equals(eid)) {
                    int idx = BlockType.getAssetMap().getIndex(eid);
                    if (idx != Integer.MIN_VALUE && idx != 0)
                        return;
                }
            }
            int phIdx = BlockType.getAssetMap().getIndex(PLACEHOLDER_ID);
            if (phIdx == Integer.MIN_VALUE)
                return;
            BlockType phBt = BlockType.getAssetMap().getAsset(phIdx);
            if (phBt == null)
                return;
            chunk.setBlock(wx, wy, wz, phIdx, phBt, 0, 0, 0x106);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears only the placeholder id, so a block placed into the cell meanwhile survives.
     */
    static void clearPlaceholderAt(World world, int wx, int wy, int wz) {
        try {
            WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(wx, wz));
            if (chunk == null)
                return;
            BlockType bt = chunk.getBlockType(wx, wy, wz);
            if (bt == null || !PLACEHOLDER_ID.equals(bt.getId()))
                return;
            chunk.setBlock(wx, wy, wz, 0, null, 0, 0, 0x106);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads getCustomModelScale by reflection and clamps it to at least 1, so any model covers at
     * least one cell.
     */
    private static float lookupBlockScale(String id) {
        try {
            int idx = BlockType.getAssetMap().getIndex(id);
            if (idx == Integer.MIN_VALUE)
                return 1.0f;
            BlockType bt = BlockType.getAssetMap().getAsset(idx);
            if (bt == null)
                return 1.0f;
            try {
                Method m = bt.getClass().getMethod("getCustomModelScale");
                Object v = m.invoke(bt);
                if (!(v instanceof Number n))
                    return 1.0f;
                return Math.max(1.0f, n.floatValue());
            } catch (Throwable ignored) {
            }
            return 1.0f;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Scale ≤ 1 gives one cell. Larger scales give a disc of radius scale·√2/2 at one Y. For
     * example, scale 2 (radius ≈ 1.41) centred in a cell covers a 3×3 square.
     */
    private static List<Vector3i> computeCoverage(double cx, double cy, double cz, float scale) {
        List<Vector3i> r = new ArrayList<>();
        int bY = (int) Math.floor(cy);
        int bX = (int) Math.floor(cx);
        int bZ = (int) Math.floor(cz);
        if (scale <= 1.0f) {
            r.add(new Vector3i(bX, bY, bZ));
            return r;
        }
        double radius = scale * Math.sqrt(2.0) / 2.0;
        int rad = (int) Math.ceil(radius);
        double r2 = radius * radius;
        for (int dx = -rad; dx <= rad; dx++)
            for (int dz = -rad; dz <= rad; dz++) {
                double dX = Math.max(0, Math.abs(bX + dx + 0.5 - cx) - 0.5);
                double dZ = Math.max(0, Math.abs(bZ + dz + 0.5 - cz) - 0.5);
                if (dX * dX + dZ * dZ <= r2)
                    r.add(new Vector3i(bX + dx, bY, bZ + dz));
            }
        return r;
    }

    /**
     * Linear scan, since each list holds a few cells.
     */
    private static boolean coverageContains(List<Vector3i> cov, int x, int y, int z) {
        for (Vector3i v : cov)
            if (v.x == x && v.y == y && v.z == z)
                return true;
        return false;
    }

    /**
     * Spawns a block visual entity for a captured block at its position relative
     * to the given pivot, with the block's rotation and animation.
     */
    private Ref<EntityStore> spawnBlockVisual(Store<EntityStore> es, BlockGroupCapture.CapturedBlock b) {
        // Stroke visuals are spawned relative to the actuator.
        return spawnBlockVisual(es, b, cachedPosition);
    }
    /**
     * Spawns with the block's own rotation only. updateAnimationPhysics applies the body rotation
     * on the first step.
     */
    private Ref<EntityStore> spawnBlockVisualIdentityRot(Store<EntityStore> es, BlockGroupCapture.CapturedBlock b, Vector3i pivot) {
        float[] euler = indexToEulerRad(b.rotation());
        String animName = resolveAnimName(b);
        return CompatEntitySpawn.spawnBlockVisual(es,
                b.visualBlockTypeId(),
                pivot.x + b.dx(), pivot.y + b.dy(), pivot.z + b.dz(),
                euler[0], euler[1], euler[2], animName, true);
    }

    private Ref<EntityStore> spawnBlockVisual(Store<EntityStore> es, BlockGroupCapture.CapturedBlock b, Vector3i pivot) {
        float[] euler = indexToEulerRad(b.rotation());
        String animName = resolveAnimName(b);
        return CompatEntitySpawn.spawnBlockVisual(es,
                b.visualBlockTypeId(),
                pivot.x + b.dx(), pivot.y + b.dy(), pivot.z + b.dz(),
                euler[0], euler[1], euler[2], animName, true);
    }

    private static final ConcurrentHashMap<Integer, Integer> XFORM_LOG_CTR = new ConcurrentHashMap<>();
    private static volatile Method entityRefsMethod = null;
    private static volatile boolean entityRefsMethodResolved = false;

    /** Moves an entity, logging its rotation every 120th update per entity. */
    private void updateEntityTransform(Store<EntityStore> es,
            Ref<EntityStore> ref,
            double x, double y, double z, float pitch, float yaw, float roll) {
        // Logs on the 1st, 121st, 241st and later updates for each entity index.
        int logCtr = XFORM_LOG_CTR.merge(ref.getIndex(), 1, Integer::sum);
        if (logCtr % 120 == 1) {
            HytaleLogger.getLogger().atInfo().log(
                    "[XformDbg] ref=%d pitch=%.3f yaw=%.3f roll=%.3f",
                    ref.getIndex(), pitch, yaw, roll);
        }
        CompatEntitySpawn.updateEntityTransform(es, ref, x, y, z, pitch, yaw, roll);
    }

    /** Animation name of the captured block's visual (or real) block type, or null. */
    private static String resolveAnimName(BlockGroupCapture.CapturedBlock b) {
        // Tries the visual type first, then the real type. Null means no animation.
        int btIdx = BlockType.getAssetMap().getIndex(b.visualBlockTypeId());
        if (btIdx == Integer.MIN_VALUE)
            btIdx = BlockType.getAssetMap().getIndex(b.blockTypeId());
        if (btIdx == Integer.MIN_VALUE)
            return null;
        BlockType bt = BlockType.getAssetMap().getAsset(btIdx);
        if (bt == null)
            return null;
        String anim = bt.getCustomModelAnimation();
        if (anim == null || anim.isEmpty())
            return null;
        return extractAnimName(anim);
    }

    /**
     * Returns null on any failure. Callers skip their work on null.
     */
    static Store<EntityStore> getEntityStore(World world) {
        try {
            return world.getEntityStore().getStore();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Indices 1–3 are quarter turns about Y and 4 and 5 are ±90° about X, matching
     * indexToEulerRad. Any other index means no rotation.
     */
    static Quaternionf indexToQuat(int index) {
        return switch (index) {
            case 1 -> new Quaternionf().rotateY((float) (Math.PI / 2));
            case 2 -> new Quaternionf().rotateY((float) Math.PI);
            case 3 -> new Quaternionf().rotateY((float) (3 * Math.PI / 2));
            case 4 -> new Quaternionf().rotateX((float) -(Math.PI / 2)); // Pitch X -90
            case 5 -> new Quaternionf().rotateX((float) (Math.PI / 2)); // Pitch X +90
            default -> new Quaternionf();
        };
    }

    /**
     * For example, "Anims/Door/Open.blockyanim" becomes "Open".
     */
    private static String extractAnimName(String anim) {
        if (anim == null)
            return null;
        if (anim.contains("/"))
            anim = anim.substring(anim.lastIndexOf('/') + 1);
        if (anim.endsWith(".blockyanim"))
            anim = anim.substring(0, anim.length() - ".blockyanim".length());
        return anim;
    }

    private static float[] indexToEulerRad(int index) {
        return switch (index) {
            case 1 -> new float[] { 0f, (float) (Math.PI / 2), 0f };
            case 2 -> new float[] { 0f, (float) Math.PI, 0f };
            case 3 -> new float[] { 0f, (float) (3 * Math.PI / 2), 0f };
            case 4 -> new float[] { (float) -(Math.PI / 2), 0f, 0f }; // Pitch X -90
            case 5 -> new float[] { (float) (Math.PI / 2), 0f, 0f }; // Pitch X +90
            default -> new float[] { 0f, 0f, 0f };
        };
    }

    /**
     * Converts a quaternion to the YXZ Euler triple, returned as {pitch, yaw, roll}
     * in radians.
     */
    private static float[] eulerYXZ(Quaternionf q) {
        // Pitch is asin of the clamped term. Near ±1, roll is folded into yaw.
        float sinX = 2.0f * (q.w * q.x - q.y * q.z);
        sinX = Math.max(-1.0f, Math.min(1.0f, sinX));
        float pitch = (float) Math.asin(sinX);
        float yaw;
        float roll;
        if (Math.abs(sinX) < 0.99999f) {
            yaw = (float) Math.atan2(2.0f * (q.x * q.z + q.w * q.y), 1.0f - 2.0f * (q.x * q.x + q.y * q.y));
            roll = (float) Math.atan2(2.0f * (q.x * q.y + q.w * q.z), 1.0f - 2.0f * (q.x * q.x + q.z * q.z));
        } else {
            // Gimbal lock: fold roll into yaw
            yaw = (float) Math.atan2(-2.0f * (q.x * q.z - q.w * q.y), 1.0f - 2.0f * (q.y * q.y + q.z * q.z));
            roll = 0.0f;
        }
        return new float[] { pitch, yaw, roll };
    }

    /** Finds this block state's world position, first via getters, then by scanning the chunk store. */
    private void resolvePosition(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        // A getter result of (0,0,0) is treated as unresolved, and the store scan runs.
        try {
            Class<?> sc = getClass().getSuperclass();
            if (sc != null) {
                for (String name : new String[] { "getBlockPosition", "getPosition", "getPos" }) {
                    try {
                        Method m = sc.getMethod(name);
                        Object r = m.invoke(this);
                        if (r instanceof Vector3i v && (v.x != 0 || v.y != 0 || v.z != 0)) {
                            cachedPosition = v;
                            positionResolved = true;
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        resolvePositionFromStore(store, myRef);
    }

    /** Searches every loaded chunk's block component references for our own ref. */
    private void resolvePositionFromStore(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        // Searches loaded chunks' block components for the entry whose ref index matches, then
        // decodes the block index into world coordinates.
        try {
            int myIdx = myRef.getIndex();
            ChunkStore cs = store.getExternalData();
            LongSet chunks = cs.getChunkIndexes();
            if (chunks == null || chunks.isEmpty())
                return;
            for (long chunkIdx : chunks) {
                Ref<ChunkStore> colRef = cs.getChunkReference(chunkIdx);
                if (colRef == null)
                    continue;
                BlockComponentChunk bcc = store.getComponent(colRef, BlockComponentChunk.getComponentType());
                if (bcc == null)
                    continue;
                Map<?, ?> refs = entityRefsViaReflection(bcc);
                if (refs == null)
                    continue;
                for (Map.Entry<?, ?> e : refs.entrySet()) {
                    if (e.getKey() instanceof Integer blockIndex && e.getValue() instanceof Ref<?> ref
                            && ref.getIndex() == myIdx) {
                        int lx = ChunkUtil.xFromBlockInColumn(blockIndex);
                        int wy = ChunkUtil.yFromBlockInColumn(blockIndex);
                        int lz = ChunkUtil.zFromBlockInColumn(blockIndex);
                        cachedPosition = new Vector3i(
                                ChunkUtil.worldCoordFromLocalCoord(ChunkUtil.xOfChunkIndex(chunkIdx), lx),
                                wy,
                                ChunkUtil.worldCoordFromLocalCoord(ChunkUtil.zOfChunkIndex(chunkIdx), lz));
                        positionResolved = true;
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves getEntityReferences once. Later calls return null if it was not found.
     */
    private static Map<?, ?> entityRefsViaReflection(BlockComponentChunk bcc) {
        try {
            if (!entityRefsMethodResolved) {
                synchronized (LinearActuatorState.class) {
                    if (!entityRefsMethodResolved) {
                        for (Method m : bcc.getClass().getMethods()) {
                            if ("getEntityReferences".equals(m.getName()) && m.getParameterCount() == 0) {
                                m.setAccessible(true);
                                entityRefsMethod = m;
                                break;
                            }
                        }
                        entityRefsMethodResolved = true;
                    }
                }
            }
            if (entityRefsMethod == null)
                return null;
            Object r = entityRefsMethod.invoke(bcc);
            return r instanceof Map<?, ?> map ? map : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Physics variant of startAnimation — keeps pendingCapture, spawns the block
     * visuals and the vehicle root, and starts the helper loop that keeps physics
     * running when the world tick stalls.
     */
    private void startAnimationPhys(World world) {
        // Registers the actuator as physics-active, spawns the root entity and a visual per block
        // at pivot + dx/dy/dz, places placeholders, and starts the helper loop.
        if (pendingCapture == null || physPivot == null) return;
        // Register this actuator as physics-active.
        PHYSICS_ACTIVE.put(VectorCompat.posKey(cachedPosition), this);
        animEntities.clear();
        prevCoverage.clear();
        blockScales.clear();
        capturedBlockTypeIds.clear();
        physStoragePositions.clear();
        Store<EntityStore> es = getEntityStore(world);
        if (es == null) return;
        vehicleRootRef = spawnVehicleRootEntity(es, world);
        List<BlockGroupCapture.CapturedBlock> physBlocks = pendingCapture.getBlocks();
        for (int i = 0; i < physBlocks.size(); i++) {
            BlockGroupCapture.CapturedBlock b = physBlocks.get(i);
            // Spawn the block visual at its original position; updateAnimationPhysics
            // applies the group rotation from the first tick on.
            Ref<EntityStore> ref = spawnBlockVisualIdentityRot(es, b, physPivot);
            animEntities.add(ref);
            capturedBlockTypeIds.add(b.blockTypeId());
            float scale = lookupBlockScale(b.blockTypeId());
            blockScales.add(scale);
            double cx = physPivot.x + b.dx() + 0.5;
            double cy = physPivot.y + b.dy();
            double cz = physPivot.z + b.dz() + 0.5;
            List<Vector3i> cov = computeCoverage(cx, cy, cz, scale);
            Vector3i origPos = new Vector3i(physPivot.x + b.dx(), physPivot.y + b.dy(), physPivot.z + b.dz());
            // Register the entity under its original position
            if (ref != null) {
                ShadowBlockRegistry.putEntity(ref, b.blockTypeId(), origPos, b.rotation());
                ShadowBlockRegistry.putEntityByOrigPos(origPos, ref);
                // Also register it under its storage position
                if (storageSlots != null && i < storageSlots.length) {
                    // The visual is also registered at its storage position. Appended blocks past
                    // the end of storageSlots are skipped.
                    Vector3i sPos = RotaryStorageGrid.storagePos(storageSlots[i]);
                    ShadowBlockRegistry.putEntityByOrigPos(sPos, ref);
                    physStoragePositions.add(sPos);
                }
            }
            for (Vector3i c : cov) {
                placePlaceholderAt(world, c.x, c.y, c.z);
                ShadowBlockRegistry.put(c, b.blockTypeId(), origPos);
            }
            prevCoverage.add(cov);   // prevCoverage index i = physics block i; no root entry
        }
        lastPhysTick = System.currentTimeMillis(); // avoid instant staleness gate trip at entry
        // Helper loop every 33ms: keeps the origin chunk ticking, handles a pending
        // physics exit, and drives physics itself when the world tick has stalled.
        if (physHelperTask == null || physHelperTask.isDone()) {
            // At most one loop runs per actuator: a new one starts only when none exists or the
            // last has finished.
            physHelperTask = PHYS_HELPER.scheduleAtFixedRate(() -> {
                try {
                    World w = cachedWorld;
                    if (w == null || phase != PHASE_FREE_PHYSICS)
                        return;
                    // A stale time above 5 s is logged from the scheduler thread.
                    long stale = System.currentTimeMillis() - lastPhysTick;
                    if (stale > 5000)
                        HytaleLogger.getLogger().atWarning().log(
                                "[PhysHelper] ALIVE but stale=%dms — world executor may not be draining at %s",
                                stale, cachedPosition);

                    // Marshal onto the world thread.
                    w.execute(() -> {
                        try {
                            // A phase change cancels the loop from the world thread.
                            if (phase != PHASE_FREE_PHYSICS) {
                                // State changed between schedule and execute — abort.
                                ScheduledFuture<?> t = physHelperTask;
                                if (t != null) t.cancel(false);
                                return;
                            }
                            // A deferred exit is handled here too. Without a command buffer, the
                            // state resets without restoring blocks.
                            if (pendingPhysicsOff) {
                                pendingPhysicsOff = false;
                                HytaleLogger.getLogger().atWarning().log("[PhysDiag] physHelper handling pendingPhysicsOff at %s", cachedPosition);
                                CommandBuffer<ChunkStore> cmd = physHelperTakeCommandBuffer(w);
                                if (cmd != null) {
                                    try { doExitFreePhysics(w, cmd); }
                                    finally { physHelperReturnCommandBuffer(w, cmd); }
                                } else {
                                    // No CommandBuffer available — reset state without restoring blocks.
                                    if (physHelperTask != null) { physHelperTask.cancel(false); physHelperTask = null; }
                                    dismountAllRiders(w);
                                    vehicleRootRef = null;
                                    try { clearAllAnimationState(w); } catch (Throwable ignored) {}
                                    physVx = 0; physVy = 0; physVz = 0;
                                    physOffX = 0; physOffY = 0; physOffZ = 0;
                                    physAngX = 0; physAngY = 0; physAngZ = 0;
                                    physRot.identity(); physYaw = 0f;
                                    wasSeatedLastTick = false; physGrounded = false;
                                    physPivot = null; physComOffX = 0.5; physComOffY = 0.5; physComOffZ = 0.5;
                                    strokeProgress = 0.0; strokeProgressInited = false;
                                    freePhysics = false;
                                    phase = PHASE_LOCKED;
                                }
                                return;
                            }
                            // === Keep the origin chunk alive and ticking ===
                            WorldChunk originChunk = physKeptChunks.get(physOriginChunkIdx);
                            if (originChunk != null) {
                                try { originChunk.resetKeepAlive(); } catch (Throwable ignore) {}
                                try { originChunk.setTicking(cachedPosition.x, cachedPosition.y, cachedPosition.z, true); } catch (Throwable ignore) {}
                                // Remove NonTicking from the origin chunk through a CommandBuffer.
                                try {
                                    Store<ChunkStore> cs = w.getChunkStore().getStore();
                                    // If the ticking query fails, frozen means more than 100 ms
                                    // since the last physics step.
                                    boolean chunkFrozen;
                                    try { chunkFrozen = !originChunk.isTicking(cachedPosition.x, cachedPosition.y, cachedPosition.z); }
                                    catch (Throwable ignored) { chunkFrozen = System.currentTimeMillis() - lastPhysTick > 100; }
                                    ComponentType ntType = getNonTickingType(originChunk, cs, chunkFrozen);
                                    if (ntType == null) {
                                        // Bounded warn — at most 3 per instance.
                                        if (ntTypeMissLogCount < 3) {
                                            ntTypeMissLogCount++;
                                            HytaleLogger.getLogger().atWarning().log("[PhysDiag] ntType is null — resolution failed");
                                        }
                                    } else {
                                        Ref<ChunkStore> chunkRef = originChunk.getReference();
                                        if (chunkRef == null) {
                                            HytaleLogger.getLogger().atWarning().log("[PhysDiag] originChunk.getReference() returned null");
                                        } else {
                                            Object existing = cs.getComponent(chunkRef, ntType);
                                            HytaleLogger.getLogger().atWarning().log("[PhysDiag] NonTicking check: chunkRef=%s existing=%s", chunkRef, existing);
                                            if (existing != null) {
                                                CommandBuffer<ChunkStore> cmd = physHelperTakeCommandBuffer(w);
                                                if (cmd != null) {
                                                    try { cmd.removeComponent(chunkRef, ntType); }
                                                    catch (Throwable t2) { HytaleLogger.getLogger().atWarning().log("[PhysDiag] removeComponent threw: %s", t2); }
                                                    finally { physHelperReturnCommandBuffer(w, cmd); }
                                                    HytaleLogger.getLogger().atWarning().log("[PhysDiag] NonTicking removeComponent queued for origin chunk at %s", cachedPosition);
                                                } else {
                                                    HytaleLogger.getLogger().atWarning().log("[PhysDiag] cmd is null — takeCommandBuffer failed");
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) { HytaleLogger.getLogger().atWarning().log("[PhysDiag] NonTicking removal block threw: %s", t); }
                            }
                            // === Helper-driven physics when the regular tick is stale ===
                            if (System.currentTimeMillis() - lastPhysTick > 100) {
                                // Steps with dt = 0.05. tickFreePhysics stamps lastPhysTick, so
                                // the helper steps roughly every 100–133 ms while the world tick
                                // is stalled.
                                HytaleLogger.getLogger().atWarning().log(
                                        "[PhysDiag] physHelper driving stale physics at %s", cachedPosition);
                                try { updatePhysChunkLoading(w); } catch (Throwable ignore) {}
                                try { tickFreePhysics(w, 0.05f); } catch (Throwable ignore) {}
                            }
                        } catch (Throwable ignore) {}
                    });
                } catch (Throwable ignore) {}
            }, 0, 33, TimeUnit.MILLISECONDS);
        }
    }

    /** Single daemon thread running the physics helper loop and delayed tasks. */
    private static final ScheduledExecutorService PHYS_HELPER = Executors
            .newSingleThreadScheduledExecutor(r -> {
                // Daemon thread, so it does not keep the JVM alive.
                Thread t = new Thread(r, "PhysTick");
                t.setDaemon(true);
                return t;
            });
    private volatile long lastPhysTick = 0; // last time tickFreePhysics ran — used to detect a stalled tick
    /**
     * Checked with isDone before starting a new loop, and cancelled on physics exit.
     */
    private volatile ScheduledFuture<?> physHelperTask = null;

    // Animation state — entity refs, prev coverage, per-block scales, by block index.
    private final List<Ref<EntityStore>> animEntities = new ArrayList<>();
    /**
     * Coverage cells per physics block index. coveredByOther reads it across indices.
     */
    private final List<List<Vector3i>> prevCoverage = new ArrayList<>();
    /**
     * Model scale per block index, read by coverage updates.
     */
    private final List<Float> blockScales = new ArrayList<>();
    /** Storage positions registered for each physics block entity */
    private final List<Vector3i> physStoragePositions = new ArrayList<>();

    private int stateVariantTick = 0;
}
