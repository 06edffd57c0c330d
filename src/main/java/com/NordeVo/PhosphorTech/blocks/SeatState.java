package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.interactions.SeatInteraction;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * SeatState — attached to Seat block entities.
 *
 * <p>Tracks who sits on the seat. SeatInteraction mounts and dismounts; a mount made before this
 * state was registered is queued in PENDING_MOUNTS and applied by the next tick.
 *
 * <p>Position is resolved lazily inside tick() via the BlockStateInfo
 * component on the same Ref.
 */
public class SeatState implements Component<ChunkStore> {

    /**
     * The component type this state is stored under.
     */
    public static ComponentType<ChunkStore, SeatState> COMPONENT_TYPE;

    /** Live registry: posKey → SeatState. */
    public static final ConcurrentHashMap<String, SeatState> REGISTRY = new ConcurrentHashMap<>();

    /** Mounts queued by SeatInteraction while no SeatState was registered: posKey → rider. */
    public static final Map<String, Ref<EntityStore>> PENDING_MOUNTS = new ConcurrentHashMap<>();

    // ── Session state, not persisted ──
    /** The seat's own block entity; the mount is attached to it. Refreshed every tick. */
    public volatile Ref<ChunkStore>  blockRef;
    /** The seated entity; null when the seat is free. */
    public volatile Ref<EntityStore> seatedEntityRef;
    public volatile PlayerRef        seatedPlayerRef;

    /**
     * Not persisted. The cleanup system sets it so that any later tick returns at once.
     */
    volatile boolean removed = false;

    /**
     * Holds the origin until resolvePosition succeeds; positionResolved tells which case applies.
     * BlockGroupCapture sets all three by reflection when it places a seat back.
     */
    public Vector3i cachedPosition    = new Vector3i(0, 0, 0);
    private boolean positionResolved  = false;
    /**
     * Not copied by clone, so a clone adds itself to REGISTRY on its first resolved tick.
     */
    private boolean registeredInRegistry = false;

    /**
     * Nothing is persisted: occupancy does not survive a reload, and the position is resolved
     * again on the first tick.
     */
    public static final BuilderCodec<SeatState> CODEC = BuilderCodec.builder(SeatState.class, SeatState::new)
        .build();

    // ── Constructor / clone ──

    public SeatState() { super(); }

    /**
     * Session state, removed and registeredInRegistry start at their defaults in the copy.
     */
    private SeatState(SeatState o) {
        this.cachedPosition   = new Vector3i(o.cachedPosition);
        this.positionResolved = o.positionResolved;
    }

    @Override
    public SeatState clone() { return new SeatState(this); }

    // ── Occupancy ──

    /**
     * True while an entity is recorded, even one whose ref has gone stale; SeatInteraction tells
     * the two apart.
     */
    public boolean isOccupied() {
        return seatedEntityRef != null;
    }

    public void setOccupant(Ref<EntityStore> entityRef) {
        this.seatedEntityRef = entityRef;
    }

    /** Clears the entity only; callers clear seatedPlayerRef themselves. */
    public void clearOccupant() {
        this.seatedEntityRef = null;
    }

    // ── Tick ──

    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> arc,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> cmd) {
        if (removed) return;
        Ref<ChunkStore> myRef = arc.getReferenceTo(index);
        this.blockRef = myRef;

        // The position is retried every tick until BlockStateInfo can supply it, and nothing else
        // runs before then.
        if (!positionResolved) {
            resolvePosition(store, myRef);
            if (!positionResolved) return;
        }

        String key = VectorCompat.posKey(cachedPosition);
        // Registration happens once and only after the position is resolved, so the key never
        // comes from the origin default.
        if (!registeredInRegistry) {
            REGISTRY.put(key, this);
            registeredInRegistry = true;
        }

        // A queued mount is taken off the queue and tried once. A rider that is gone, or a seat
        // taken meanwhile, drops it.
        Ref<EntityStore> pending = PENDING_MOUNTS.remove(key);
        if (pending != null && pending.isValid() && !isOccupied()) {
            SeatInteraction.applyPendingMount(this, pending);
        }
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
