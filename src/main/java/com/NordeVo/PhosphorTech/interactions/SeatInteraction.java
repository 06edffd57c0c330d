/*
 * Handles a player's use of a seat block by mounting or dismounting them. The player is resolved
 * from the interaction context, and the seat's state is looked up in SeatState.REGISTRY by
 * position key. Mounting builds a mount component through cached reflection handles when the seat
 * has a valid block ref. Without a block ref, mounting only records occupancy in SeatState, or
 * queues the player in SeatState.PENDING_MOUNTS when no state exists. applyPendingMount lets other
 * code finish a queued mount later. ensureRefl must succeed before any reflective handle is used;
 * it fills the static fields once and shares them across all instances.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.blocks.SeatState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Right-clicking a Seat block mounts the player onto it by adding a
 * MountedComponent. Right-clicking again dismounts.
 *
 * The MountedComponent class, its ComponentType, the BlockMountType.Seat
 * enum value and the Rotation3f constructor are all resolved lazily via
 * reflection, so there is no compile-time dependency on them.
 */
public final class SeatInteraction extends CompatSimpleBlockInteraction {

    /**
     * Adds no fields of its own, so the codec reuses SimpleBlockInteraction.CODEC's fields and
     * builds instances through the no-argument constructor.
     */
    public static final BuilderCodec<SeatInteraction> CODEC =
            BuilderCodec.builder(SeatInteraction.class, SeatInteraction::new, SimpleBlockInteraction.CODEC)
                    .documentation("Mounts or dismounts the player from a Seat block.")
                    .build();

    /**
     * Set to true after the single resolution attempt whether or not it worked, so a failed lookup
     * is never retried. Success is signalled only by mountedCompType being non-null.
     */
    private static volatile boolean reflResolved;
    /**
     * Reflective handles are written only inside the synchronized block before reflResolved.
     * Because they are volatile, a thread that sees reflResolved as true also sees these values.
     */
    private static volatile ComponentType mountedCompType;
    private static volatile Constructor<?> mountedBlockCtor;
    private static volatile Constructor<?> v3fCtor;
    private static volatile Object blockMountTypeSeat;

    /**
     * Uses double-checked locking: the unsynchronized fast path handles every call after the
     * first, and the second check stops two racing threads from both resolving. Returns whether
     * the component type could be obtained.
     */
    private static boolean ensureRefl() {
        if (reflResolved) return mountedCompType != null;
        synchronized (SeatInteraction.class) {
            if (reflResolved) return mountedCompType != null;
            try {
                Class<?> mountedCls   = Class.forName("com.hypixel.hytale.builtin.mounts.MountedComponent");
                Class<?> bmTypeCls    = Class.forName("com.hypixel.hytale.protocol.BlockMountType");
                Class<?> v3fCls       = Class.forName("com.hypixel.hytale.math.vector.Rotation3f");
                // getComponentType is a static method, so it is invoked with a null receiver.
                mountedCompType = (ComponentType) mountedCls.getMethod("getComponentType").invoke(null);
                blockMountTypeSeat = bmTypeCls.getField("Seat").get(null);
                v3fCtor = v3fCls.getConstructor(float.class, float.class, float.class);
                mountedBlockCtor = mountedCls.getConstructor(Ref.class, v3fCls, bmTypeCls);
                HytaleLogger.getLogger().atInfo().log("[Seat] block-mount reflection resolved OK");
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[Seat] block-mount reflection failed: %s", t);
            }
            reflResolved = true;
        }
        return mountedCompType != null;
    }

    @Override
    protected void interactWithBlockCompat(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                     @Nonnull InteractionType interactionType, @Nonnull InteractionContext interactionContext,
                                     @Nullable ItemStack itemStack, @Nonnull Vector3i blockPos,
                                     @Nonnull CooldownHandler cooldownHandler) {
        HytaleLogger.getLogger().atInfo().log("[Seat] interaction type=%s pos=%s", interactionType, blockPos);

        // Returns null for any owning entity without a PlayerRef component, so only players get
        // past this point.
        Ref<EntityStore> entityRef = resolveEntityRef(interactionContext);
        if (entityRef == null) {
            HytaleLogger.getLogger().atInfo().log("[Seat] could not resolve entity ref at %s", blockPos);
            return;
        }
        PlayerRef playerRef = resolvePlayerRef(interactionContext);

        // dismount parses this key back into three comma-separated integers, so the format
        // produced by posKey must stay "x,y,z"-like.
        String posKey = VectorCompat.posKey(blockPos);
        SeatState seat = SeatState.REGISTRY.get(posKey);
        if (seat != null && seat.isOccupied()) {
            // Occupied by a live entity: the occupant's right-click toggles the seat off, anyone
            // else's reaches mount(), which finds the seat taken.
            Ref<EntityStore> occupantRef = seat.seatedEntityRef;
            if (occupantRef != null && occupantRef.isValid()) {
                // Returning here after either branch stops the fall-through mount below from
                // running a second time.
                if (occupantRef.equals(entityRef)) dismount(world, commandBuffer, entityRef, playerRef, seat, posKey);
                else mount(commandBuffer, entityRef, playerRef, blockPos, posKey, seat);
                return;
            }
            // Stale occupancy: auto-clear so the user can re-mount.
            HytaleLogger.getLogger().atInfo().log(
                "[Seat] stale occupancy at %s (entityRef invalid) — auto-clearing for remount", posKey);
            // After clearing, seat is still non-null but unoccupied, so the mount below proceeds
            // normally.
            seat.clearOccupant();
            // Fall through to mount() below.
        }
        // Reached when no SeatState exists, when the seat is free, or after stale occupancy was
        // cleared.
        mount(commandBuffer, entityRef, playerRef, blockPos, posKey, seat);
    }

    private void mount(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> entityRef,
                       PlayerRef playerRef, Vector3i blockPos, String posKey, SeatState seat) {
        // Repeats the occupancy check because the occupied branch of interactWithBlockCompat also
        // calls this method for players who are not the occupant.
        if (seat != null && seat.isOccupied()) {
            HytaleLogger.getLogger().atInfo().log("[Seat] already occupied at %s", blockPos);
            return;
        }
        // If reflection fails, even the occupancy-only path below is skipped, so nothing is
        // recorded for this player.
        if (!ensureRefl()) {
            HytaleLogger.getLogger().atWarning().log("[Seat] reflection not available, mount skipped");
            return;
        }
        Ref<ChunkStore> blockRef = seat != null ? seat.blockRef : null;
        if (blockRef != null && blockRef.isValid()) {
            // The seat block still has a valid block ref: add the MountedComponent directly.
            try {
                // The mount is given a zero rotation, that is Rotation3f(0, 0, 0).
                Object zeroV3f = v3fCtor.newInstance(0f, 0f, 0f);
                Object mountedComp = mountedBlockCtor.newInstance(blockRef, zeroV3f, blockMountTypeSeat);
                // The add is queued on the command buffer rather than applied at once. Occupancy
                // is recorded only after construction and queuing succeed, so a thrown error
                // leaves the seat free.
                commandBuffer.addComponent(entityRef, mountedCompType, (com.hypixel.hytale.component.Component) mountedComp);
                if (seat != null) {
                    seat.setOccupant(entityRef);
                    seat.seatedPlayerRef = playerRef;
                }
                HytaleLogger.getLogger().atInfo().log("[Seat] mounted (block-mount / static) at %s", blockPos);
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[Seat] block-mount failed at %s: %s", blockPos, t);
            }
            return;
        }
        // No block ref: track occupancy in SeatState only, without adding
        // the MountedComponent. Without any SeatState the mount is queued.
        if (seat != null) {
            seat.setOccupant(entityRef);
            seat.seatedPlayerRef = playerRef;
            HytaleLogger.getLogger().atInfo().log(
                "[Seat] post-physics static mount — tracking occupancy at %s", blockPos);
        } else {
            HytaleLogger.getLogger().atWarning().log("[Seat] blockRef not available yet at %s, queuing", blockPos);
            // When no SeatState exists, the player is remembered by position key for
            // applyPendingMount or other code to complete later.
            SeatState.PENDING_MOUNTS.put(posKey, entityRef);
        }
    }

    private void dismount(World world, CommandBuffer<EntityStore> commandBuffer,
                          Ref<EntityStore> entityRef, PlayerRef playerRef, SeatState seat, String posKey) {
        HytaleLogger.getLogger().atInfo().log("[Seat] dismounting at pos=%s", posKey);
        // Drops any queued mount at this position, so a queued player is not mounted after they
        // have left.
        SeatState.PENDING_MOUNTS.remove(posKey);
        // Remove the MountedComponent (no-op if we only static-mounted,
        // since the component was never added in that path).
        if (ensureRefl()) {
            try {
                // tryRemoveComponent is used because the component may never have been added, as
                // in the occupancy-only mount path.
                commandBuffer.tryRemoveComponent(entityRef, mountedCompType);
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[Seat] dismount remove failed: %s", t);
            }
        }
        // If seat.blockRef is null or stale, look up the block component
        // entity at the seat position and remove it.
        Ref<ChunkStore> seatBlockRef = seat != null ? seat.blockRef : null;
        // Only runs for a known seat whose block ref is null or invalid. For example, key
        // "10,64,-3" gives sx=10, sy=64, sz=-3. The chunk is then found from x=10 and z=-3.
        if (seat != null && (seatBlockRef == null || !seatBlockRef.isValid())) {
            try {
                String[] parts = posKey.split(",");
                int sx = Integer.parseInt(parts[0]);
                int sy = Integer.parseInt(parts[1]);
                int sz = Integer.parseInt(parts[2]);
                WorldChunk seatChunk = ChunkAccess.getChunk(world,
                    ChunkUtil.indexChunkFromBlock(sx, sz));
                // A null chunk skips the cleanup without error.
                if (seatChunk != null) {
                    Ref<ChunkStore> bRef = seatChunk.getBlockComponentEntity(sx, sy, sz);
                    if (bRef != null && bRef.isValid()) {
                        com.hypixel.hytale.component.Store<ChunkStore> cs = bRef.getStore();
                        if (cs != null) {
                            try {
                                // Removal errors are swallowed, and the following log line is
                                // written even if removal threw.
                                cs.removeEntity(bRef,
                                    com.hypixel.hytale.component.RemoveReason.REMOVE);
                            } catch (Throwable ignore) {
                                // Best-effort.
                            }
                            HytaleLogger.getLogger().atInfo().log(
                                "[Seat] cleared vanilla block-mount entity at %s", posKey);
                        }
                    }
                }
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log(
                    "[Seat] post-physics BCC cleanup failed at %s: %s", posKey, t);
            }
        }
        // Occupancy is cleared whatever happened in the component removal and block-entity cleanup
        // above.
        if (seat != null) {
            seat.clearOccupant();
            seat.seatedPlayerRef = null;
        }
    }

    /**
     * Returns the MountedComponent type. Resolves reflection lazily.
     */
    public static Object getMountedCompType() {
        // Returns null when reflection failed. The result is typed Object, so callers must cast
        // it.
        ensureRefl();
        return mountedCompType;
    }

    /**
     * Adds the MountedComponent for a pending mount, provided the seat's
     * block ref is valid and the entity's store is available.
     */
    public static void applyPendingMount(SeatState seat, Ref<EntityStore> entityRef) {
        if (!ensureRefl()) return;
        // seat must be non-null because it is dereferenced here. Without a valid block ref the
        // pending mount is left untouched for a later attempt.
        Ref<ChunkStore> blockRef = seat.blockRef;
        if (blockRef == null || !blockRef.isValid()) return;
        try {
            com.hypixel.hytale.component.Store<EntityStore> es = entityRef.getStore();
            if (es == null) return;
            Object zeroV3f = v3fCtor.newInstance(0f, 0f, 0f);
            Object mountedComp = mountedBlockCtor.newInstance(blockRef, zeroV3f, blockMountTypeSeat);
            // Looks up a public addComponent(Ref, ComponentType, Component) on the store's runtime
            // class and calls it directly. This applies the component immediately instead of
            // through a command buffer. A missing method is caught below.
            java.lang.reflect.Method put = es.getClass()
                .getMethod("addComponent", Ref.class, ComponentType.class, com.hypixel.hytale.component.Component.class);
            put.invoke(es, entityRef, mountedCompType, mountedComp);
            // Unlike mount, only the occupant entity is recorded here, and seatedPlayerRef is not
            // set.
            seat.setOccupant(entityRef);
            HytaleLogger.getLogger().atInfo().log(
                "[Seat] applied pending static mount at %s", seat.cachedPosition);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log(
                "[Seat] pending mount failed: %s", t);
        }
    }

    @javax.annotation.Nullable
    private static Ref<EntityStore> resolveEntityRef(InteractionContext ctx) {
        try {
            Ref<EntityStore> entityRef = ctx.getOwningEntity();
            if (entityRef == null) return null;
            com.hypixel.hytale.component.Store<EntityStore> store = entityRef.getStore();
            if (store == null) return null;
            PlayerRef pr = store.getComponent(entityRef, PlayerRef.getComponentType());
            return pr != null ? entityRef : null;
        } catch (Throwable e) { return null; }
    }

    @javax.annotation.Nullable
    private static PlayerRef resolvePlayerRef(InteractionContext ctx) {
        try {
            Ref<EntityStore> entityRef = ctx.getOwningEntity();
            if (entityRef == null) return null;
            com.hypixel.hytale.component.Store<EntityStore> store = entityRef.getStore();
            if (store == null) return null;
            return store.getComponent(entityRef, PlayerRef.getComponentType());
        } catch (Throwable e) { return null; }
    }
}
