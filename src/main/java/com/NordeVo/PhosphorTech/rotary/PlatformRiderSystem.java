/*
 * Moves players who stand on a shifting block assembly by the assembly's own translation, and
 * gathers the engine helpers the rotary code uses for rider position, velocity, input and movement
 * state. All reflection is resolved once, lazily, by resolveRefl into static volatile handles that
 * every method shares. Many public methods call resolveRefl first. Others use the engine API
 * directly, or check only their own handles and report failure until some other call has triggered
 * resolution. In tickRiders, data flows from the coverage cell lists and the world's players,
 * through each TransformComponent position and the isOnPlatform band test, into teleportNudge,
 * which attaches a Teleport component built from a Transform. Failures in reflective calls are
 * caught and become null, false, 0 or no action; beginInputFreeze's snapshot must go back to
 * endInputFreeze, and collectPlayerPositions builds the flat array that isWithinPositions scans.
 */
package com.NordeVo.PhosphorTech.rotary;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.ModelTransform;
import com.hypixel.hytale.protocol.TransformUpdate;
import com.hypixel.hytale.protocol.packets.entities.EntityUpdates;
import com.hypixel.hytale.server.core.modules.entity.teleport.TeleportSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.PositionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Push players standing on an assembly's support column along with the moved
 * block bank by teleporting them by the same translation. Reflection is
 * centralized here.
 *
 *   - {@code World.players} (presence check for reflection success).
 *   - {@code PlayerRef.entity} (Ref&lt;EntityStore&gt;).
 *   - {@code TransformComponent.getComponentType()} and position/rotation.
 *   - {@code Teleport.createForPlayer(World, Transform)} plus
 *     {@code Teleport.getComponentType()}.
 *   - {@code Store.putComponent(Ref, ComponentType, Object)}.
 */
public final class PlatformRiderSystem {

    /** Cell-radius (block units) within which a player is considered standing on the platform. */
    private static final double CELL_RADIUS = 0.9;

    /** Vertical bounds (block units) for platform contact: player must be within this delta of column top. */
    private static final double MAX_ABOVE = 1.8;
    /**
     * Together with MAX_ABOVE this sets a band relative to the top face of a covered block: for a
     * block at y = 64 the top is 65, so a player y from 64.7 to 66.8 counts as contact.
     */
    private static final double MAX_BELOW = 0.3;

    /**
     * Set once, after the first resolution attempt, whether it succeeded or not, so a failed
     * resolution is never retried. Because it is volatile, a thread that reads it as true also
     * sees the handles written before it.
     */
    private static volatile boolean reflResolved = false;
    /**
     * Read only as the success marker of resolveRefl; it is the first handle assigned there.
     */
    private static volatile Field playersField;
    /**
     * Handle on PlayerRef's private entity field, which getEntityRef reads to reach the player's
     * Ref<EntityStore>.
     */
    private static volatile Field entityField;
    /**
     * Component-type object from TransformComponent.getComponentType(), stored untyped and cast to
     * ComponentType at each use; teleportTypeInst holds the Teleport counterpart.
     */
    private static volatile Object transformTypeInst;
    private static volatile Object teleportTypeInst;
    /**
     * Getter handles for position and rotation; when null, getPos and getRot fall back to the
     * public position and rotation fields.
     */
    private static volatile Method tcGetPosition;
    private static volatile Method tcGetRotation;
    /**
     * Public x/y/z fields of the engine's Vector3d and Vector3f; the Vector3f fields are read as
     * yaw, pitch and roll in that order.
     */
    private static volatile Field v3dX, v3dY, v3dZ, v3fYaw, v3fPitch, v3fRoll;
    /**
     * Transform(x, y, z, yaw, pitch, roll) is required; the three-argument position constructor
     * below is optional and, when present, preferred by the position-only helpers.
     */
    private static volatile Constructor<?> transformCtor;
    private static volatile Constructor<?> transformCtorPos;
    /**
     * Teleport.createForPlayer(World, Transform), the instance method withoutVelocityReset and a
     * three-parameter Store.putComponent form the teleport pipeline that each nudge method runs in
     * that order.
     */
    private static volatile Method createForPlayer;
    private static volatile Method withoutVelocityReset;
    private static volatile Method putComponent;

    /**
     * Constructor for org.joml.Vector3d, the argument type fed to tcTeleportPos.
     */
    private static volatile Constructor<?> jomlV3dCtor;
    /**
     * PlayerInput handles: the input queue is reached by getter when one was found, otherwise by
     * the private inputUpdateQueue field, and WishMovement's x and z fields are read from queue
     * entries.
     */
    private static volatile Object playerInputTypeInst;
    private static volatile Method piGetQueueMethod;
    private static volatile Field piInputQueueField;
    private static volatile Class<?> wishMoveClass;
    private static volatile Field wishMoveFieldX;
    private static volatile Field wishMoveFieldZ;
    // Mounted rider input freeze: Player.mountEntityId and PlayerInput.mountId accessors.
    private static volatile Method piGetMountId;
    /**
     * With piGetMountId, the mountId pair that beginInputFreeze and endInputFreeze swap;
     * playerGetMountEntityId and playerSetMountEntityId are the Player side of the same swap.
     */
    private static volatile Method piSetMountId;
    /**
     * Player component type, the getGameMode handle and the static GameMode.Creative value that
     * isCreativeMode compares against.
     */
    private static volatile Object playerCompTypeInst;
    private static volatile Method playerGetGameMode;
    private static volatile Object gameModeCreative;
    private static volatile Method playerGetMountEntityId;
    private static volatile Method playerSetMountEntityId;
    /**
     * MovementStatesComponent type, its getMovementStates getter and an optional no-arg
     * constructor; the flag fields below are read from the object that getter returns.
     */
    private static volatile Object movementStatesTypeInst;
    private static volatile Method mscGetStates;
    private static volatile Constructor<?> mscCtor;
    /**
     * Walking through crouching must resolve for the mounted-input group to succeed; swimming and
     * vaulting are optional and may stay null.
     */
    private static volatile Field msWalking, msRunning, msSprinting, msJumping, msCrouching, msSwimming, msVaulting;
    /**
     * rot3fYaw comes from the mounted-input group; getPacketHandlerM and tcTeleportPos come from
     * the last optional group in resolveRefl.
     */
    private static volatile Method rot3fYaw;
    private static volatile Method getPacketHandlerM;
    private static volatile Method tcTeleportPos;

    /**
     * Private constructor: the class is used only through its static members.
     */
    private PlatformRiderSystem() {
    }

    /**
     * Teleport every player standing on one of {@code coverage}'s block lists
     * by ({@code dx}, {@code dy}, {@code dz}). Reflection is resolved lazily on
     * first call; if it fails the call is a no-op.
     *
     * @param coverage  per-subassembly block-coordinate lists. Null inner lists
     *                  are ignored; a null or empty outer list is a no-op.
     */
    public static void tickRiders(World world, List<List<Vector3i>> coverage,
                                  double dx, double dy, double dz) {
        // A null or empty coverage has no cells to test, so no player can qualify.
        if (coverage == null || coverage.isEmpty()) return;
        // A translation under 1e-9 blocks on every axis counts as no motion, and skipping it
        // avoids queuing a teleport for every rider with no effect.
        if (Math.abs(dx) < 1.0e-9 && Math.abs(dy) < 1.0e-9 && Math.abs(dz) < 1.0e-9) return;
        // The reflection handles must exist before the transform type and vector fields below are
        // touched; if they don't, the whole tick does nothing.
        if (!resolveRefl()) return;
        Store<EntityStore> entityStore;
        // Any throw while reaching the entity store ends the tick quietly, the same as a null
        // store.
        try {
            EntityStore esData = world.getEntityStore();
            if (esData == null) return;
            entityStore = esData.getStore();
            if (entityStore == null) return;
        } catch (Throwable t) {
            return;
        }
        // Players come from World.getPlayerRefs(); each element is handled as an untyped object
        // and resolved through getEntityRef.
        Collection<?> players = getPlayers(world);
        if (players == null || players.isEmpty()) return;
        for (Object pr : players) {
            if (pr == null) continue;
            try {
                Ref<EntityStore> entityRef = getEntityRef(pr);
                if (entityRef == null || !entityRef.isValid()) continue;
                // Raw Store and ComponentType casts let the untyped component-type handle be
                // passed; the TransformComponent comes back as a plain object read through the
                // reflected accessors.
                Object tc = ((Store) entityStore).getComponent(entityRef, (ComponentType) transformTypeInst);
                if (tc == null) continue;
                Object pos = getPos(tc);
                if (pos == null) continue;
                double px = v3dX.getDouble(pos);
                double py = v3dY.getDouble(pos);
                double pz = v3dZ.getDouble(pos);
                // Only players inside the contact band of at least one covered block are moved;
                // isOnPlatform holds the test.
                if (!isOnPlatform(px, py, pz, coverage)) continue;
                Object rot = getRot(tc);
                // Without a rotation object each angle falls back to 0 rather than skipping the
                // rider.
                float yaw = rot != null ? v3fYaw.getFloat(rot) : 0f;
                float pitch = rot != null ? v3fPitch.getFloat(rot) : 0f;
                float roll = rot != null ? v3fRoll.getFloat(rot) : 0f;
                // The target is the rider's current position plus the assembly translation: a
                // rider at (10.5, 65.0, 3.5) with dy = 0.25 is sent to (10.5, 65.25, 3.5) with its
                // own yaw, pitch and roll.
                teleportNudge(world, entityStore, entityRef,
                        px + dx, py + dy, pz + dz, yaw, pitch, roll);
            } catch (Throwable ignored) {
                // tolerate per-player failure
            }
        }
    }

    // ---- shared primitives ----

    public static Collection<?> getPlayers(World world) {
        // Any exception from getPlayerRefs becomes null, which callers treat like having no
        // players.
        try { return world.getPlayerRefs(); } catch (Throwable t) { return null; }
    }

    /** True if any player is within maxDistSq of (x,y,z). Fails open (true) on reflection failure or no players. */
    public static boolean isWithinAnyPlayer(World world, Store<EntityStore> es,
                                            double x, double y, double z, double maxDistSq) {
        // Each of these early exits returns true, so a caller using this as a gate keeps working
        // when players or reflection are unavailable.
        if (!resolveRefl()) return true;
        Collection<?> players = getPlayers(world);
        if (players == null || players.isEmpty()) return true;
        ComponentType tcType = getTransformType();
        if (tcType == null) return true;
        for (Object pr : players) {
            try {
                Ref<EntityStore> ref = getEntityRef(pr);
                // Players whose entity cannot be read are skipped; if every player is skipped, the
                // result is false, not true.
                if (ref == null || !ref.isValid()) continue;
                Object tc = es.getComponent(ref, tcType);
                if (tc == null) continue;
                // Coordinates go through getX/getY/getZ, so an unreadable position is treated as 0
                // on that axis rather than skipping the player.
                double dx = getX(tc) - x;
                double dy = getY(tc) - y;
                double dz = getZ(tc) - z;
                // Squared distance avoids a square root: with maxDistSq = 64 (8 blocks), an offset
                // of (3, 4, 5) gives 9 + 16 + 25 = 50, which passes.
                if (dx * dx + dy * dy + dz * dz <= maxDistSq) return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    /** Snapshot of all online-player positions (flat [x,y,z,...]) for reuse across per-piston checks. */
    public static double[] collectPlayerPositions(World world, Store<EntityStore> es) {
        // Returns null, never an empty array, when nothing could be collected; isWithinPositions
        // reads null as fail-open.
        if (!resolveRefl()) return null;
        Collection<?> players = getPlayers(world);
        if (players == null || players.isEmpty()) return null;
        ComponentType tcType = getTransformType();
        if (tcType == null) return null;
        // Sized for every player; skipped players leave unused slots at the end, which are trimmed
        // below.
        double[] buf = new double[players.size() * 3];
        int count = 0;
        for (Object pr : players) {
            try {
                Ref<EntityStore> ref = getEntityRef(pr);
                if (ref == null || !ref.isValid()) continue;
                Object tc = es.getComponent(ref, tcType);
                if (tc == null) continue;
                buf[count * 3] = getX(tc);
                buf[count * 3 + 1] = getY(tc);
                buf[count * 3 + 2] = getZ(tc);
                count++;
            } catch (Throwable ignored) { }
        }
        if (count == 0) return null;
        // Example: 3 players with one invalid ref give a 9-slot buffer and count 2, so a 6-element
        // copy is returned.
        if (count * 3 == buf.length) return buf;
        double[] trimmed = new double[count * 3];
        System.arraycopy(buf, 0, trimmed, 0, count * 3);
        return trimmed;
    }

    /** True if (x,y,z) is within maxDistSq of any position in {@code positions} (flat [x,y,z,...]).
     *  null positions ⇒ fail open (true). Empty array ⇒ false. */
    public static boolean isWithinPositions(double[] positions, double x, double y, double z, double maxDistSq) {
        // Null means the snapshot could not be taken, so the check passes; a non-null array is
        // scanned three values at a time.
        if (positions == null) return true;
        // The array length must be a multiple of 3, as collectPlayerPositions produces, or the
        // last step reads past the end.
        for (int p = 0; p < positions.length; p += 3) {
            double dx = positions[p] - x;
            double dy = positions[p + 1] - y;
            double dz = positions[p + 2] - z;
            if (dx * dx + dy * dy + dz * dz <= maxDistSq) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static Ref<EntityStore> getEntityRef(Object playerRef) {
        // Resolves reflection on demand, so this can be the call that triggers resolution; any
        // failure, including an argument that is not a PlayerRef, yields null.
        if (!resolveRefl()) return null;
        try { return (Ref<EntityStore>) entityField.get(playerRef); } catch (Throwable t) { return null; }
    }

    /**
     * Does not resolve reflection itself: if no resolving method has run yet, the null field
     * handle throws and the result is 0, as on any other failure; getY and getZ behave the same.
     */
    public static double getX(Object tc) {
        try { return v3dX.getDouble(getPos(tc)); } catch (Throwable t) { return 0; }
    }

    public static double getY(Object tc) {
        try { return v3dY.getDouble(getPos(tc)); } catch (Throwable t) { return 0; }
    }

    /** Current transform position of an entity as {x, y, z}, or null if unavailable. */
    public static double[] getEntityPosition(Store<EntityStore> es, Ref<EntityStore> ref) {
        // Unlike getX/getY/getZ, this reports failure as null instead of a 0 coordinate and reads
        // all three axes from one position object.
        if (!resolveRefl()) return null;
        try {
            Object tc = ((Store) es).getComponent(ref, (ComponentType) transformTypeInst);
            if (tc == null) return null;
            Object pos = getPos(tc);
            if (pos == null) return null;
            return new double[]{v3dX.getDouble(pos), v3dY.getDouble(pos), v3dZ.getDouble(pos)};
        } catch (Throwable t) { return null; }
    }

    public static double getZ(Object tc) {
        try { return v3dZ.getDouble(getPos(tc)); } catch (Throwable t) { return 0; }
    }

    /**
     * The yaw, pitch and roll getters read the x, y and z fields of the rotation and, like getX,
     * return 0 on any failure without resolving reflection.
     */
    public static float getYaw(Object tc) {
        try { return v3fYaw.getFloat(getRot(tc)); } catch (Throwable t) { return 0f; }
    }

    public static float getPitch(Object tc) {
        try { return v3fPitch.getFloat(getRot(tc)); } catch (Throwable t) { return 0f; }
    }

    public static float getRoll(Object tc) {
        try { return v3fRoll.getFloat(getRot(tc)); } catch (Throwable t) { return 0f; }
    }

    /**
     * Null when reflection could not be resolved; callers such as isWithinAnyPlayer treat that as
     * a fail-open case.
     */
    public static ComponentType getTransformType() {
        if (!resolveRefl()) return null;
        return (ComponentType) transformTypeInst;
    }

    /**
     * Uses the Velocity API directly, with no reflection, so it works even when resolveRefl fails.
     */
    public static ComponentType getVelocityType() {
        return Velocity.getComponentType();
    }

    /** Adds (dx, dy, dz) to the player's velocity. {@code vType} is not used. */
    public static void addForceToPlayer(Store<EntityStore> entityStore, Ref<EntityStore> entityRef,
                                        ComponentType vType, double dx, double dy, double dz) {
        // A player without a Velocity component ends the call after a fine-level log line.
        Velocity vel = entityStore.getComponent(entityRef, Velocity.getComponentType());
        if (vel == null) {
            HytaleLogger.getLogger().atFine().log("[PlatformRider] addForce: no Velocity on player");
            return;
        }
        // ChangeVelocityType.Add asks for the vector to be added to the existing velocity;
        // setPlayerVehicleVelocity uses Set to replace it instead.
        vel.addInstruction(new Vector3d(dx, dy, dz), null, ChangeVelocityType.Add);
        HytaleLogger.getLogger().atFine().log("[PlatformRider] velocity instruction applied: %.4f %.4f %.4f",
                Double.valueOf(dx), Double.valueOf(dy), Double.valueOf(dz));
    }

    /** Replaces the player's velocity with (vx, vy, vz). */
    public static void setPlayerVehicleVelocity(Store<EntityStore> entityStore, Ref<EntityStore> entityRef,
                                                double vx, double vy, double vz) {
        Velocity vel = entityStore.getComponent(entityRef, Velocity.getComponentType());
        // A missing Velocity component is skipped without logging, unlike addForceToPlayer.
        if (vel == null) return;
        vel.addInstruction(new Vector3d(vx, vy, vz), null, ChangeVelocityType.Set);
    }

    /** Sets the player's velocity to zero. */
    public static void cancelPlayerVehicleVelocity(Store<EntityStore> entityStore, Ref<EntityStore> entityRef) {
        Velocity vel = entityStore.getComponent(entityRef, Velocity.getComponentType());
        if (vel == null) return;
        // The same Set instruction with a zero vector.
        vel.addInstruction(new Vector3d(0, 0, 0), null, ChangeVelocityType.Set);
    }

    /** Writes the position directly into the entity's TransformComponent, with no teleport. */
    public static void setServerPosition(Store<EntityStore> entityStore, Ref<EntityStore> entityRef,
                                         double nx, double ny, double nz) {
        // Sets the x, y and z fields on the position object obtained through getPos; unlike the
        // nudge methods, it attaches no Teleport component.
        try {
            if (!resolveRefl()) return;
            Object tc = ((Store) entityStore).getComponent(entityRef, (ComponentType) transformTypeInst);
            if (tc == null) return;
            Object pos = getPos(tc);
            if (pos == null) return;
            v3dX.setDouble(pos, nx);
            v3dY.setDouble(pos, ny);
            v3dZ.setDouble(pos, nz);
        } catch (Throwable ignored) { }
    }

    /** Zero-delta teleport of the entity to its own current position. */
    public static void teleportToCurrentPosition(World world, Store<EntityStore> entityStore,
                                                 Ref<EntityStore> entityRef) {
        // Re-teleports the entity to the position it already has, through the same Teleport
        // pipeline as teleportNudge.
        try {
            if (!resolveRefl()) return;
            Object tc = ((Store) entityStore).getComponent(entityRef, (ComponentType) transformTypeInst);
            if (tc == null) return;
            Object pos = getPos(tc);
            if (pos == null) return;
            double nx = v3dX.getDouble(pos);
            double ny = v3dY.getDouble(pos);
            double nz = v3dZ.getDouble(pos);
            Object transform;
            // The 3-argument Transform is used when present; otherwise the current rotation is
            // copied, so the 6-argument form carries the entity's present orientation.
            if (transformCtorPos != null) {
                transform = transformCtorPos.newInstance(nx, ny, nz);
            } else {
                Object rot = getRot(tc);
                float yaw = rot != null ? v3fYaw.getFloat(rot) : 0f;
                float pitch = rot != null ? v3fPitch.getFloat(rot) : 0f;
                float roll = rot != null ? v3fRoll.getFloat(rot) : 0f;
                transform = transformCtor.newInstance(nx, ny, nz, yaw, pitch, roll);
            }
            // Order matters: the Teleport is built from the transform, switched to keep velocity,
            // then attached as the entity's Teleport component. createForPlayer is static, hence
            // the null receiver.
            Object teleport = createForPlayer.invoke(null, world, transform);
            withoutVelocityReset.invoke(teleport);
            putComponent.invoke(entityStore, entityRef, teleportTypeInst, teleport);
        } catch (Throwable ignored) { }
    }

    /**
     * Schedule a position correction via the standard Teleport component,
     * keeping velocity. Used by {@link #tickRiders}.
     */
    public static void teleportNudge(World world, Store<EntityStore> entityStore,
                                     Ref<EntityStore> entityRef,
                                     double nx, double ny, double nz,
                                     float yaw, float pitch, float roll) {
        try {
            if (!resolveRefl()) return;
            // Always uses the 6-argument constructor, so the given angles replace the entity's
            // orientation; tickRiders passes the rider's own angles.
            Object transform = transformCtor.newInstance(nx, ny, nz, yaw, pitch, roll);
            Object teleport = createForPlayer.invoke(null, world, transform);
            withoutVelocityReset.invoke(teleport);
            putComponent.invoke(entityStore, entityRef, teleportTypeInst, teleport);
        } catch (Throwable ignored) { }
    }

    /**
     * Position-only server-side teleport via the Transform(x,y,z) constructor
     * + Teleport.createForPlayer + putComponent. Falls back to the full
     * constructor with the entity's current rotation if the 3-arg one is missing.
     */
    public static void nudgePositionOnly(World world, Store<EntityStore> entityStore,
                                         Ref<EntityStore> entityRef,
                                         double nx, double ny, double nz) {
        try {
            if (!resolveRefl()) return;
            Object transform;
            // Prefers position only; the fallback reads the current rotation from the store, and a
            // missing transform ends the call before any teleport is created.
            if (transformCtorPos != null) {
                transform = transformCtorPos.newInstance(nx, ny, nz);
            } else {
                Object tc = ((Store) entityStore).getComponent(entityRef, (ComponentType) transformTypeInst);
                if (tc == null) return;
                Object rot = getRot(tc);
                float yaw = rot != null ? v3fYaw.getFloat(rot) : 0f;
                float pitch = rot != null ? v3fPitch.getFloat(rot) : 0f;
                float roll = rot != null ? v3fRoll.getFloat(rot) : 0f;
                transform = transformCtor.newInstance(nx, ny, nz, yaw, pitch, roll);
            }
            Object teleport = createForPlayer.invoke(null, world, transform);
            withoutVelocityReset.invoke(teleport);
            putComponent.invoke(entityStore, entityRef, teleportTypeInst, teleport);
        } catch (Throwable ignored) { }
    }

    /**
     * Position-only nudge that takes the orientation from an already captured
     * TransformComponent when the 3-arg Transform constructor is missing.
     */
    public static void teleportNudgePositionOnly(World world, Store<EntityStore> entityStore,
                                                 Ref<EntityStore> entityRef,
                                                 double nx, double ny, double nz,
                                                 Object currentTransform) {
        try {
            if (!resolveRefl()) return;
            Object transform;
            // Same as nudgePositionOnly, but the fallback takes angles from the caller's transform
            // object instead of a store lookup; a null one gives 0 for all three.
            if (transformCtorPos != null) {
                transform = transformCtorPos.newInstance(nx, ny, nz);
            } else {
                float yaw = currentTransform != null ? v3fYaw.getFloat(getRot(currentTransform)) : 0f;
                float pitch = currentTransform != null ? v3fPitch.getFloat(getRot(currentTransform)) : 0f;
                float roll = currentTransform != null ? v3fRoll.getFloat(getRot(currentTransform)) : 0f;
                transform = transformCtor.newInstance(nx, ny, nz, yaw, pitch, roll);
            }
            Object teleport = createForPlayer.invoke(null, world, transform);
            withoutVelocityReset.invoke(teleport);
            putComponent.invoke(entityStore, entityRef, teleportTypeInst, teleport);
        } catch (Throwable ignored) { }
    }

    /**
     * Mirror the rider position into the entity's TransformComponent via
     * {@code tc.teleportPosition(Vector3dc)}.
     */
    public static void setTransformPositionSilent(Store<EntityStore> es,
                                                  Ref<EntityStore> entityRef,
                                                  double x, double y, double z) {
        try {
            // Needs teleportPosition from the last optional reflection group and the JOML
            // constructor; without them the call does nothing. No Teleport component or packet is
            // involved.
            if (!resolveRefl() || tcTeleportPos == null || jomlV3dCtor == null) return;
            Object tc = ((Store) es).getComponent(entityRef, (ComponentType) transformTypeInst);
            if (tc == null) return;
            tcTeleportPos.invoke(tc, jomlV3dCtor.newInstance(x, y, z));
        } catch (Throwable ignored) { }
    }

    /**
     * Sends a position-only TransformUpdate for the entity to its own viewer
     * in an EntityUpdates packet.
     */
    public static void sendRiderTransformUpdate(Store<EntityStore> es,
                                                Ref<EntityStore> entityRef,
                                                double x, double y, double z) {
        try {
            EntityTrackerSystems.EntityViewer viewer = es.getComponent(entityRef,
                    EntityTrackerSystems.EntityViewer.getComponentType());
            NetworkId netId = es.getComponent(entityRef, NetworkId.getComponentType());
            // Without a viewer, a packet receiver or a network id there is nothing to address, so
            // the method returns without sending.
            if (viewer == null || viewer.packetReceiver == null || netId == null) return;
            TransformUpdate tu = new TransformUpdate();
            // The ModelTransform carries only a position; its other fields are not set here.
            tu.transform = new ModelTransform();
            tu.transform.position = PositionUtil.toPositionPacket(new Vector3d(x, y, z));
            EntityUpdate eu = new EntityUpdate();
            eu.networkId = netId.getId();
            eu.updates = new ComponentUpdate[]{ tu };
            // One EntityUpdates packet holding a single entity entry is written through
            // writeNoCache, with null as its first argument.
            viewer.packetReceiver.writeNoCache(new EntityUpdates(null, new EntityUpdate[]{ eu }));
        } catch (Throwable t) {
            HytaleLogger.getLogger().atFine().log("[PlatformRider] sendRiderTransformUpdate failed: " + t);
        }
    }

    /**
     * Client teleport with explicit body and head rotation, then mirrors the
     * position into the entity's TransformComponent. {@code teleportId} is not used.
     */
    public static void sendClientTeleport(Object playerRef,
                                          Store<EntityStore> es, Ref<EntityStore> entityRef,
                                          double x, double y, double z,
                                          float bodyYaw, float bodyPitch, float bodyRoll,
                                          float headYaw, float headPitch, float headRoll,
                                          boolean resetVelocity, byte teleportId) {
        try {
            // Only a PlayerRef instance can be teleported on the client; any other argument
            // returns at once.
            if (!(playerRef instanceof PlayerRef pr)) return;
            Vector3d pos = new Vector3d(x, y, z);
            Rotation3f body = new Rotation3f(bodyPitch, bodyYaw, bodyRoll);
            Rotation3f look = new Rotation3f(headPitch, headYaw, headRoll);
            // Body and look rotations go separately to queueAndSendClientTeleport; the server-side
            // transform is mirrored afterwards only when teleportPosition was resolved.
            TeleportSystems.queueAndSendClientTeleport(pr, pos, body, look, resetVelocity);
            if (resolveRefl() && tcTeleportPos != null && jomlV3dCtor != null) {
                Object tc = ((Store) es).getComponent(entityRef, (ComponentType) transformTypeInst);
                if (tc != null) tcTeleportPos.invoke(tc, jomlV3dCtor.newInstance(x, y, z));
            }
        } catch (Throwable t) {
            HytaleLogger.getLogger().atFine().log("[PlatformRider] sendClientTeleport failed: " + t);
        }
    }

    /**
     * Client teleport that changes only x/y/z and keeps the rider's orientation,
     * then mirrors the position into the entity's TransformComponent.
     * {@code teleportId} is not used.
     */
    public static void sendClientTeleportKeepOrientation(Object playerRef,
                                                         Store<EntityStore> es, Ref<EntityStore> entityRef,
                                                         double x, double y, double z,
                                                         boolean resetVelocity, byte teleportId) {
        try {
            if (!(playerRef instanceof PlayerRef pr)) return;
            Vector3d pos = new Vector3d(x, y, z);
            // NaN for yaw/pitch/roll = "keep current".
            Rotation3f keep = new Rotation3f(Float.NaN, Float.NaN, Float.NaN);
            // The same all-NaN rotation serves as both body and look, and resetVelocity is passed
            // through unchanged.
            TeleportSystems.queueAndSendClientTeleport(pr, pos, keep, keep, resetVelocity);
            if (resolveRefl() && tcTeleportPos != null && jomlV3dCtor != null) {
                Object tc = ((Store) es).getComponent(entityRef, (ComponentType) transformTypeInst);
                if (tc != null) tcTeleportPos.invoke(tc, jomlV3dCtor.newInstance(x, y, z));
            }
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[PlatformRider] sendClientTeleportKeepOrientation failed: " + t);
        }
    }

    /** True if the player's TeleportAckTracker is non-empty. */
    public static boolean isTeleportAckPending(Object playerRef) {
        // An argument that is not a PlayerRef, or a tracker call that throws, reads as no pending
        // teleport.
        if (!(playerRef instanceof PlayerRef pr)) return false;
        try {
            return !pr.getTeleportAckTracker().isEmpty();
        } catch (Throwable t) { return false; }
    }

    /**
     * Freeze the rider's mounted input: sets PlayerInput.mountId=-1 and
     * Player.mountEntityId=0.
     *
     * @return [origMountEntityId, origPiMountId], or null on reflection failure.
     */
    public static int[] beginInputFreeze(Store<EntityStore> es, Ref<EntityStore> riderRef) {
        // All six handles are checked up front because the swap needs both getters and both
        // setters. This method does not resolve reflection, so it returns null until some
        // resolving call has run.
        if (playerCompTypeInst == null || playerGetMountEntityId == null
                || playerSetMountEntityId == null
                || playerInputTypeInst == null
                || piGetMountId == null || piSetMountId == null) return null;
        try {
            Object player = ((Store) es).getComponent(riderRef, (ComponentType) playerCompTypeInst);
            Object pi = ((Store) es).getComponent(riderRef, (ComponentType) playerInputTypeInst);
            if (player == null || pi == null) return null;
            // Both original values are read before anything is written.
            int origMountEntityId = (int) playerGetMountEntityId.invoke(player);
            int origPiMountId = (int) piGetMountId.invoke(pi);
            // While frozen, the Player side holds 0 and the input side holds -1. Example:
            // originals 42 and 7 give the snapshot [42, 7], which is later passed unchanged to
            // endInputFreeze.
            playerSetMountEntityId.invoke(player, 0);
            piSetMountId.invoke(pi, -1);
            return new int[] { origMountEntityId, origPiMountId };
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[PlatformRider] beginInputFreeze failed: " + t);
            return null;
        }
    }

    /** Restore what beginInputFreeze displaced. */
    public static void endInputFreeze(Store<EntityStore> es, Ref<EntityStore> riderRef,
                                      int[] snapshot) {
        // A null snapshot, as beginInputFreeze returns on failure, means nothing was changed, so
        // nothing is restored.
        if (snapshot == null || playerCompTypeInst == null || playerGetMountEntityId == null) return;
        try {
            Object player = ((Store) es).getComponent(riderRef, (ComponentType) playerCompTypeInst);
            Object pi = ((Store) es).getComponent(riderRef, (ComponentType) playerInputTypeInst);
            // Each side is restored on its own: snapshot[0] to Player.mountEntityId, snapshot[1]
            // to PlayerInput.mountId.
            if (player != null) playerSetMountEntityId.invoke(player, snapshot[0]);
            if (pi != null && piSetMountId != null) piSetMountId.invoke(pi, snapshot[1]);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[PlatformRider] endInputFreeze failed: " + t);
        }
    }

    /** The entity's network id, or -1 if it has none. */
    public static int getEntityNetworkId(Store<EntityStore> es, Ref<EntityStore> ref) {
        try {
            NetworkId netId = es.getComponent(ref, NetworkId.getComponentType());
            // -1 marks a missing NetworkId as well as a failed lookup.
            return netId != null ? netId.getId() : -1;
        } catch (Throwable t) { return -1; }
    }

    /** Sets Player.mountEntityId, the entity that receives the rider's movement input. */
    public static void setPlayerMountEntityId(Store<EntityStore> es, Ref<EntityStore> playerRef, int entityId) {
        // Unlike beginInputFreeze, this resolves reflection first and needs only the setter.
        if (!resolveRefl() || playerCompTypeInst == null || playerSetMountEntityId == null) return;
        try {
            Object player = ((Store) es).getComponent(playerRef, (ComponentType) playerCompTypeInst);
            if (player != null) playerSetMountEntityId.invoke(player, entityId);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[PlatformRider] setPlayerMountEntityId failed: " + t);
        }
    }

    /**
     * Gives the entity a fresh MovementStatesComponent if it has none, so that
     * {@link #readMovementFlags} can read it.
     */
    public static void ensureMovementStatesComponent(Store<EntityStore> es, Ref<EntityStore> ref) {
        if (!resolveRefl() || movementStatesTypeInst == null || mscCtor == null || putComponent == null) return;
        try {
            // An existing component is kept; only a missing one is filled with a new instance from
            // the no-arg constructor.
            if (((Store) es).getComponent(ref, (ComponentType) movementStatesTypeInst) != null) return;
            putComponent.invoke(es, ref, movementStatesTypeInst, mscCtor.newInstance());
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[PlatformRider] ensureMovementStatesComponent failed: " + t);
        }
    }

    /**
     * Read and remove every WishMovement entry from the player's input queue.
     * Returns the last entry's {x, z}, {0, 0} if there was none, or null on
     * reflection failure or missing component.
     */
    public static double[] drainWishMovement(Store<EntityStore> es, Ref<EntityStore> playerRef) {
        // Depends on handles from the PlayerInput group of resolveRefl and does not trigger
        // resolution itself.
        if (playerInputTypeInst == null || wishMoveClass == null) return null;
        try {
            Object pi = ((Store) es).getComponent(playerRef, (ComponentType) playerInputTypeInst);
            if (pi == null) return null;
            // The getter is preferred; the private field is the fallback chosen during resolution.
            Object rawQueue = piGetQueueMethod != null ? piGetQueueMethod.invoke(pi)
                    : piInputQueueField != null ? piInputQueueField.get(pi) : null;
            // A missing queue, or one that is not a List, counts as no input, {0, 0}, not as
            // failure.
            if (rawQueue == null) return new double[]{ 0.0, 0.0 };
            if (!(rawQueue instanceof List<?> queue)) return new double[]{ 0.0, 0.0 };
            double foundX = 0.0;
            double foundZ = 0.0;
            boolean found = false;
            Iterator<?> it = queue.iterator();
            // Example: a queue of WishMovement(1, 0), some other entry and WishMovement(0.5, -1)
            // returns {0.5, -1}, removes both WishMovement entries and leaves the other one.
            while (it.hasNext()) {
                Object entry = it.next();
                if (wishMoveClass.isInstance(entry)) {
                    foundX = wishMoveFieldX.getDouble(entry);
                    foundZ = wishMoveFieldZ.getDouble(entry);
                    found = true;
                    // Removal goes through the iterator, so the list must support it; if it
                    // throws, the catch returns null.
                    it.remove();
                }
            }
            return found ? new double[]{ foundX, foundZ } : new double[]{ 0.0, 0.0 };
        } catch (Throwable t) {
            return null;
        }
    }

    /** PlayerRef.getPacketHandler() via reflection, or null. */
    public static Object getPacketHandler(Object playerRef) {
        // Filled only by the last optional group of resolveRefl; this method does not resolve
        // reflection, so it returns null before that has run.
        if (getPacketHandlerM == null) return null;
        try {
            return getPacketHandlerM.invoke(playerRef);
        } catch (Throwable t) { return null; }
    }

    /** Debug: comma-separated simple class names of the queued input entries. */
    public static String dumpInputQueue(Store<EntityStore> es, Ref<EntityStore> playerRef) {
        if (playerInputTypeInst == null) return "<no-PlayerInput-refl>";
        try {
            Object pi = ((Store) es).getComponent(playerRef, (ComponentType) playerInputTypeInst);
            if (pi == null) return "<no-PlayerInput-component>";
            Object rawQueue = piGetQueueMethod != null ? piGetQueueMethod.invoke(pi)
                    : piInputQueueField != null ? piInputQueueField.get(pi) : null;
            // Each outcome maps to its own marker string, so the dump shows where the lookup
            // stopped.
            if (!(rawQueue instanceof Collection<?> q)) return "<queue-not-collection>";
            if (q.isEmpty()) return "<empty>";
            StringBuilder sb = new StringBuilder();
            for (Object o : q) {
                if (sb.length() > 0) sb.append(',');
                sb.append(o == null ? "null" : o.getClass().getSimpleName());
            }
            return sb.toString();
        } catch (Throwable t) {
            return "<err:" + t + ">";
        }
    }

    /**
     * Read the player's MovementStates flags.
     *
     * <p>Returns {moving, jumping, crouching} where moving is walking, running
     * or sprinting; null on reflection failure or missing component.
     */
    public static boolean[] readMovementFlags(Store<EntityStore> es, Ref<EntityStore> ref) {
        // Like drainWishMovement, this returns null until reflection has been resolved by another
        // call.
        if (movementStatesTypeInst == null || mscGetStates == null) return null;
        try {
            Object msc = ((Store) es).getComponent(ref, (ComponentType) movementStatesTypeInst);
            if (msc == null) return null;
            Object ms = mscGetStates.invoke(msc);
            if (ms == null) return null;
            // Example: walking false, running true and sprinting false give moving = true;
            // swimming and vaulting are not read here.
            boolean moving = msWalking.getBoolean(ms) || msRunning.getBoolean(ms) || msSprinting.getBoolean(ms);
            boolean jumping = msJumping.getBoolean(ms);
            boolean crouching = msCrouching.getBoolean(ms);
            return new boolean[]{ moving, jumping, crouching };
        } catch (Throwable t) {
            return null;
        }
    }

    /** Clear the {@code swimming} and {@code vaulting} flags on the player's MovementStates. */
    public static void overrideMovementStates(Store<EntityStore> es, Ref<EntityStore> playerRef) {
        if (movementStatesTypeInst == null || mscGetStates == null) return;
        try {
            Object msc = ((Store) es).getComponent(playerRef, (ComponentType) movementStatesTypeInst);
            if (msc == null) return;
            Object ms = mscGetStates.invoke(msc);
            if (ms == null) return;
            // Each optional flag is null-checked on its own, so a missing one still lets the other
            // be cleared.
            if (msSwimming != null) msSwimming.setBoolean(ms, false);
            if (msVaulting != null) msVaulting.setBoolean(ms, false);
        } catch (Throwable ignored) { }
    }

    /** True if the player's game mode is Creative; false on reflection failure. */
    public static boolean isCreativeMode(Store<EntityStore> es, Ref<EntityStore> playerRef) {
        // Also false when reflection has not run yet, since this method does not trigger it.
        if (playerCompTypeInst == null || playerGetGameMode == null || gameModeCreative == null) return false;
        try {
            Object player = ((Store) es).getComponent(playerRef, (ComponentType) playerCompTypeInst);
            if (player == null) return false;
            Object gm = playerGetGameMode.invoke(player);
            // Compared by identity against the static Creative value fetched at resolution.
            return gm == gameModeCreative;
        } catch (Throwable t) { return false; }
    }

    /** Entity body yaw from its TransformComponent rotation. */
    public static float getEntityYaw(Store<EntityStore> es, Ref<EntityStore> ref) {
        // Reads yaw through Rotation3f.yaw() on the rotation object, whereas getYaw reads its x
        // field.
        if (!resolveRefl() || rot3fYaw == null) return 0f;
        try {
            Object tc = ((Store) es).getComponent(ref, (ComponentType) transformTypeInst);
            if (tc == null) return 0f;
            Object rot = getRot(tc);
            if (rot == null) return 0f;
            return (float) rot3fYaw.invoke(rot);
        } catch (Throwable t) { return 0f; }
    }

    // ---- helpers ----

    private static boolean isOnPlatform(double px, double py, double pz, List<List<Vector3i>> coverage) {
        // A player counts if any single covered cell matches, so cells overlapping across lists
        // cause no trouble; null lists are skipped.
        for (List<Vector3i> cells : coverage) {
            if (cells == null) continue;
            for (Vector3i cell : cells) {
                // Cell coordinates are block corners: the top face is at y + 1 and the column
                // centre at x + 0.5, z + 0.5.
                double cellTop = cell.y + 1.0;
                double above = py - cellTop;
                // The vertical band is checked first: for a cell at y = 64, a player at y = 65.2
                // gives above = 0.2 and passes, while one at y = 66.9 gives 1.9 and fails.
                if (above < -MAX_BELOW || above > MAX_ABOVE) continue;
                // Horizontal checks run per axis, giving a square rather than a circle: with cell
                // x = 10 the player x must lie in [9.6, 11.4]. The negated form also rejects NaN
                // coordinates.
                if (!(Math.abs(px - (cell.x + 0.5)) <= CELL_RADIUS)) continue;
                if (!(Math.abs(pz - (cell.z + 0.5)) <= CELL_RADIUS)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the getter handle when resolved, otherwise the public position field, looked up on each
     * call; failures are thrown to the caller.
     */
    private static Object getPos(Object tc) throws Throwable {
        if (tcGetPosition != null) return tcGetPosition.invoke(tc);
        return tc.getClass().getField("position").get(tc);
    }

    private static Object getRot(Object tc) throws Throwable {
        if (tcGetRotation != null) return tcGetRotation.invoke(tc);
        return tc.getClass().getField("rotation").get(tc);
    }

    /**
     * Double-checked lazy init: the unlocked read serves every call after the first, and the
     * second check inside the lock keeps two threads from resolving twice.
     */
    private static boolean resolveRefl() {
        // Success is judged by playersField alone. It is assigned first, so a later required
        // lookup that throws still leaves this returning true with the remaining handles null;
        // methods using those handles then fall into their own catch blocks.
        if (reflResolved) return playersField != null;
        synchronized (PlatformRiderSystem.class) {
            if (reflResolved) return playersField != null;
            try {
                Field pf = World.class.getDeclaredField("players");
                pf.setAccessible(true);
                playersField = pf;

                Class<?> prCls = Class.forName("com.hypixel.hytale.server.core.universe.PlayerRef");
                Field ef = prCls.getDeclaredField("entity");
                ef.setAccessible(true);
                entityField = ef;

                Class<?> tcCls = Class.forName("com.hypixel.hytale.server.core.modules.entity.component.TransformComponent");
                // The component type comes from a static no-arg call; getPosition and getRotation
                // may be absent, in which case getPos and getRot read fields instead.
                transformTypeInst = findMethod(tcCls, "getComponentType").invoke(null);
                tcGetPosition = findMethodNullable(tcCls, "getPosition");
                tcGetRotation = findMethodNullable(tcCls, "getRotation");

                Class<?> v3dCls = Class.forName("com.hypixel.hytale.math.vector.Vector3d");
                v3dX = v3dCls.getField("x");
                v3dY = v3dCls.getField("y");
                v3dZ = v3dCls.getField("z");

                // JOML Vector3d for TransformComponent.teleportPosition(Vector3dc).
                Class<?> jomlV3d = Class.forName("org.joml.Vector3d");
                jomlV3dCtor = jomlV3d.getConstructor(double.class, double.class, double.class);

                Class<?> v3fCls = Class.forName("com.hypixel.hytale.math.vector.Vector3f");
                v3fYaw = v3fCls.getField("x");
                v3fPitch = v3fCls.getField("y");
                v3fRoll = v3fCls.getField("z");

                Class<?> trCls = Class.forName("com.hypixel.hytale.math.vector.Transform");
                transformCtor = trCls.getConstructor(double.class, double.class, double.class,
                        float.class, float.class, float.class);
                // Optional 3-arg (x,y,z) ctor; callers fall back to the 6-arg one when missing.
                try {
                    transformCtorPos = trCls.getConstructor(double.class, double.class, double.class);
                } catch (Throwable ignored) { }

                Class<?> tpCls = Class.forName("com.hypixel.hytale.server.core.modules.entity.teleport.Teleport");
                // Teleport's component type and both of its methods must resolve, or the outer
                // catch ends the required chain.
                teleportTypeInst = tpCls.getMethod("getComponentType").invoke(null);
                createForPlayer = tpCls.getMethod("createForPlayer", World.class, trCls);
                withoutVelocityReset = tpCls.getMethod("withoutVelocityReset");

                // Picked by name and parameter count only. A null result is stored as is; the
                // teleport methods then throw inside their catch blocks, and
                // ensureMovementStatesComponent returns early.
                putComponent = findStoreMethod("putComponent", 3);

                // PlayerInput + WishMovement reflection.
                try {
                    // This group and the two after it each sit in their own try, so a failure in
                    // one leaves the required handles and the other groups intact; they run only
                    // if everything above succeeded.
                    Class<?> piCls = Class.forName("com.hypixel.hytale.server.core.modules.entity.player.PlayerInput");
                    playerInputTypeInst = piCls.getMethod("getComponentType").invoke(null);
                    // Queue accessor: method first, then the private field.
                    try { piGetQueueMethod = piCls.getMethod("getMovementUpdateQueue"); } catch (Throwable ignored) { }
                    if (piGetQueueMethod == null) {
                        try {
                            piInputQueueField = piCls.getDeclaredField("inputUpdateQueue");
                            piInputQueueField.setAccessible(true);
                        } catch (Throwable ignored) { }
                    }
                    // WishMovement's x and z are private, so they are opened with setAccessible
                    // before drainWishMovement reads them.
                    Class<?> wmCls = Class.forName("com.hypixel.hytale.server.core.modules.entity.player.PlayerInput$WishMovement");
                    wishMoveClass = wmCls;
                    wishMoveFieldX = wmCls.getDeclaredField("x");
                    wishMoveFieldX.setAccessible(true);
                    wishMoveFieldZ = wmCls.getDeclaredField("z");
                    wishMoveFieldZ.setAccessible(true);
                    // mountId accessors for mounted-rider input freeze.
                    try {
                        piGetMountId = piCls.getMethod("getMountId");
                        piSetMountId = piCls.getMethod("setMountId", int.class);
                    } catch (Throwable e2) { /* signature missing: freeze will no-op */ }
                    HytaleLogger.getLogger().atInfo().log("[PlatformRider] PlayerInput/WishMovement reflection ok");
                } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log("[PlatformRider] PlayerInput reflection failed: %s", t);
                }

                // Mounted-rider input + state + gameMode reflection.
                try {
                    // Handles assigned before a failing step in this group stay set and later ones
                    // stay null; each method that uses them null-checks the ones it needs.
                    Class<?> playerCls = Class.forName("com.hypixel.hytale.server.core.entity.entities.Player");
                    playerCompTypeInst = playerCls.getMethod("getComponentType").invoke(null);
                    playerGetGameMode = playerCls.getMethod("getGameMode");
                    // mountEntityId getter+setter for input freeze.
                    try {
                        playerGetMountEntityId = playerCls.getMethod("getMountEntityId");
                        playerSetMountEntityId = playerCls.getMethod("setMountEntityId", int.class);
                    } catch (Throwable e2) { /* freeze requires these */ }

                    Class<?> gmCls = Class.forName("com.hypixel.hytale.protocol.GameMode");
                    try {
                        // A missing Creative constant leaves gameModeCreative null, and
                        // isCreativeMode then answers false.
                        gameModeCreative = gmCls.getField("Creative").get(null);
                    } catch (Throwable ignored) { }

                    // MovementStatesComponent + MovementStates flags.
                    Class<?> mscCls = Class.forName("com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent");
                    movementStatesTypeInst = mscCls.getMethod("getComponentType").invoke(null);
                    mscGetStates = mscCls.getMethod("getMovementStates");
                    // Optional no-arg constructor for ensureMovementStatesComponent.
                    try { mscCtor = mscCls.getConstructor(); } catch (Throwable ignored) { }
                    Class<?> msCls = Class.forName("com.hypixel.hytale.protocol.MovementStates");
                    msWalking = msCls.getField("walking");
                    msRunning = msCls.getField("running");
                    msSprinting = msCls.getField("sprinting");
                    msJumping = msCls.getField("jumping");
                    msCrouching = msCls.getField("crouching");
                    // Optional flags cleared by overrideMovementStates.
                    try { msSwimming = msCls.getField("swimming"); } catch (Throwable ignored) { }
                    try { msVaulting = msCls.getField("vaulting"); } catch (Throwable ignored) { }

                    // Rotation3f.yaw() for getEntityYaw.
                    Class<?> rot3fCls = Class.forName("com.hypixel.hytale.math.vector.Rotation3f");
                    rot3fYaw = rot3fCls.getMethod("yaw");
                    HytaleLogger.getLogger().atInfo().log("[PlatformRider] mounted-input reflection ok");
                } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log("[PlatformRider] mounted-input reflection failed: %s", t);
                }

                // PacketHandler accessor + TransformComponent.teleportPosition.
                try {
                    // Loaded first because the parameter type of teleportPosition is the JOML
                    // Vector3dc interface.
                    Class<?> v3dcCls = Class.forName("org.joml.Vector3dc");
                    getPacketHandlerM = prCls.getMethod("getPacketHandler");
                    tcTeleportPos = tcCls.getMethod("teleportPosition", v3dcCls);
                    HytaleLogger.getLogger().atInfo().log("[PlatformRider] clientTeleport reflection ok");
                } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log("[PlatformRider] clientTeleport reflection failed: %s", t);
                }

                HytaleLogger.getLogger().atInfo().log("[PlatformRider] reflection resolved ok");
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[PlatformRider] reflection failed: " + t);
            }
            // Set inside the lock after the attempt, whatever the outcome, so the resolution log
            // lines above appear only once.
            reflResolved = true;
        }
        return playersField != null;
    }

    /** No-arg method by name: public methods first, then declared methods up the class chain. */
    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        // Public methods, inherited ones included, are searched first and need no setAccessible.
        // Only then are the declared methods of each superclass searched, and a match there is
        // opened before returning. The first name match with zero parameters wins.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 0) return m;
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        // Thrown when neither pass finds a match; findMethodNullable turns it into null.
        throw new NoSuchMethodException(cls.getName() + "." + name + "()");
    }

    private static Method findMethodNullable(Class<?> cls, String name) {
        try {
            return findMethod(cls, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Store method by name and parameter count, or null if not found. */
    private static Method findStoreMethod(String name, int params) {
        // The same two-pass search as findMethod, but matched on parameter count. getMethods
        // returns methods in no fixed order, so with several same-named overloads of that count
        // the pick is not fixed.
        for (Method m : Store.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) return m;
        }
        for (Class<?> c = Store.class; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }
}
