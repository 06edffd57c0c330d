package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * ThrusterState — attached to Thruster block entities.
 *
 * <p>Holds the settings that ThrusterInteraction and ThrusterUIPage read and change. In
 * continuous mode, while enabled, it pushes the LinearActuatorState that owns its position every
 * tick, scaled by thrustPower.
 *
 * <p>Position is resolved lazily inside tick() via the BlockStateInfo
 * component on the same Ref.
 */
public class ThrusterState implements Component<ChunkStore>, TickableBlockState {

    /**
     * The component type this state is stored under.
     */
    public static ComponentType<ChunkStore, ThrusterState> COMPONENT_TYPE;

    /** Live registry: posKey → ThrusterState. */
    public static final ConcurrentHashMap<String, ThrusterState> REGISTRY = new ConcurrentHashMap<>();

    // ── Persisted fields ──
    /** Face index 0-5 the thrust leaves from; the push goes the opposite way. */
    public volatile int     placedFace     = 0;
    public volatile boolean enabled        = true;
    /** True fires every tick; false fires only on a Use click. */
    public volatile boolean continuousMode = false;
    /** Thrust power multiplier, 0.1 – 5.0 through the UI. */
    public volatile float   thrustPower    = 1.0f;

    /**
     * Not persisted. The cleanup system sets it so that any later tick returns at once.
     */
    volatile boolean removed = false;

    /**
     * Holds the origin until resolvePosition succeeds; positionResolved tells which case applies.
     */
    public Vector3i cachedPosition    = new Vector3i(0, 0, 0);
    private boolean positionResolved  = false;
    /**
     * Not copied by clone, so a clone adds itself to REGISTRY on its first resolved tick.
     */
    private boolean registeredInRegistry = false;

    /**
     * All keys are optional and a missing one loads as the field default: face 0, enabled,
     * continuous off, power 1.0. ThrustPower is saved as a double and narrowed to float on load.
     */
    public static final BuilderCodec<ThrusterState> CODEC = BuilderCodec.builder(ThrusterState.class, ThrusterState::new)
        .append(new KeyedCodec<>("PlacedFace", Codec.LONG, true),
            (s, v) -> s.placedFace = v == null ? 0 : (int) v.longValue(), s -> (long) s.placedFace)
        .add()

        .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, true),
            (s, v) -> s.enabled = v == null || v, s -> s.enabled)
        .add()

        .append(new KeyedCodec<>("ContinuousMode", Codec.BOOLEAN, true),
            (s, v) -> s.continuousMode = v != null && v, s -> s.continuousMode)
        .add()

        .append(new KeyedCodec<>("ThrustPower", Codec.DOUBLE, true),
            (s, v) -> s.thrustPower = (v == null ? 1.0f : v.floatValue()),
            s -> (double) s.thrustPower)
        .add()
        .build();

    // ── Constructor / clone ──

    public ThrusterState() { super(); }

    /**
     * removed and registeredInRegistry start false in the copy.
     */
    private ThrusterState(ThrusterState o) {
        this.placedFace       = o.placedFace;
        this.enabled          = o.enabled;
        this.continuousMode   = o.continuousMode;
        this.thrustPower      = o.thrustPower;
        this.cachedPosition   = new Vector3i(o.cachedPosition);
        this.positionResolved = o.positionResolved;
    }

    @Override
    public ThrusterState clone() { return new ThrusterState(this); }

    // ── TickableBlockState ──

    @Override public WorldChunk getChunk()    { return null; }
    @Override public Vector3i    getPosition() { return this.cachedPosition; }
    @Override public void        invalidate()  {}

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> arc,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> cmd) {
        if (removed) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;

        // The position is retried every tick until BlockStateInfo can supply it, and nothing else
        // runs before then.
        if (!positionResolved) {
            resolvePosition(store, arc.getReferenceTo(index));
            if (!positionResolved) return;
        }

        // Registration happens once and only after the position is resolved, so the key never
        // comes from the origin default.
        if (!registeredInRegistry) {
            REGISTRY.put(VectorCompat.posKey(cachedPosition), this);
            registeredInRegistry = true;
        }

        tickProcessing(world);
    }

    /**
     * The push of one tick. RotaryStorageGrid also calls it, by name, while this thruster is stored
     * inside a moving group, where no block entity ticks it.
     */
    private void tickProcessing(World world) {
        // Manual mode fires only through ThrusterInteraction.
        if (enabled && continuousMode) {
            LinearActuatorState actuator = LinearActuatorState.findOwnerOf(cachedPosition);
            // Does nothing when no actuator owns this position; the actuator itself ignores the
            // push outside free physics.
            if (actuator != null) actuator.applyThrustFrom(world, cachedPosition, placedFace, thrustPower);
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
