/*
 * A balloon component that each tick resolves its world position once from the entity's
 * BlockStateInfo, registers itself under that position in the shared REGISTRY, and, while enabled,
 * passes its lift power to the LinearActuatorState that findOwnerOf returns for the spot. No
 * registration or lift happens before the position resolves, and resolution is retried each tick
 * until it succeeds. The codec stores only the enabled flag and the lift power, so the position
 * and registry entry are rebuilt after loading. BalloonSystem calls tick, and its Cleanup sets
 * removed and removes the registry entry.
 */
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
 * BalloonState — attached to Balloon block entities.
 *
 * <p>When enabled, applies its lift power to the LinearActuatorState that
 * owns its position each tick.
 *
 * <p>Position is resolved lazily inside tick() via the BlockStateInfo
 * component on the same Ref.
 */
public class BalloonState implements Component<ChunkStore>, TickableBlockState {

    public static ComponentType<ChunkStore, BalloonState> COMPONENT_TYPE;

    /** Live registry: posKey → BalloonState. */
    public static final ConcurrentHashMap<String, BalloonState> REGISTRY = new ConcurrentHashMap<>();

    // ── Persisted fields ──
    public volatile boolean enabled    = true;
    /** Lift power multiplier. */
    public volatile float   liftPower  = 1.0f;

    /**
     * Set by BalloonSystem.Cleanup when the block goes away; once true, tick returns at once.
     * Neither persisted nor copied by clone.
     */
    volatile boolean removed = false;

    /**
     * Stays at (0,0,0) until resolvePosition succeeds; the registry key and the actuator lookup
     * depend on it.
     */
    public Vector3i cachedPosition    = new Vector3i(0, 0, 0);
    private boolean positionResolved  = false;
    private boolean registeredInRegistry = false;

    /**
     * A missing Enabled loads as true and a missing LiftPower as 1.0; LiftPower is saved as a
     * double and cast to float when read.
     */
    public static final BuilderCodec<BalloonState> CODEC = BuilderCodec.builder(BalloonState.class, BalloonState::new)
        .append(new KeyedCodec<>("Enabled",   Codec.BOOLEAN, true),
            (s, v) -> s.enabled   = v == null || v,      s -> s.enabled)
        .add()

        .append(new KeyedCodec<>("LiftPower", Codec.DOUBLE,  true),
            (s, v) -> s.liftPower = (v == null ? 1.0f : v.floatValue()),
            s -> (double) s.liftPower)
        .add()
        .build();

    // ── Constructor / clone ──

    public BalloonState() { super(); }

    /**
     * The clone gets its own position vector and the settings, while removed and
     * registeredInRegistry start false, so it enters the registry on its own first tick.
     */
    private BalloonState(BalloonState o) {
        this.enabled          = o.enabled;
        this.liftPower        = o.liftPower;
        this.cachedPosition   = new Vector3i(o.cachedPosition);
        this.positionResolved = o.positionResolved;
    }

    @Override
    public BalloonState clone() { return new BalloonState(this); }

    // ── TickableBlockState ──

    public WorldChunk getChunk()        { return null; }
    /**
     * Hands out the cached vector itself rather than a copy.
     */
    public Vector3i   getPosition()     { return this.cachedPosition; }
    public void       invalidate()      {}

    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> arc,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> cmd) {
        if (removed) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;

        if (!positionResolved) {
            resolvePosition(store, arc.getReferenceTo(index));
            if (!positionResolved) return;
        }

        // Registration waits for a resolved position so no key is built from the placeholder
        // (0,0,0); put overwrites any earlier entry for the same key.
        if (!registeredInRegistry) {
            REGISTRY.put(VectorCompat.posKey(cachedPosition), this);
            registeredInRegistry = true;
        }

        tickProcessing(world);
    }

    /**
     * The push of one tick. RotaryStorageGrid also calls it, by name, while this balloon is stored
     * inside a moving group, where no block entity ticks it.
     */
    private void tickProcessing(World world) {
        if (enabled) {
            // Lift the actuator that owns this position
            LinearActuatorState actuator = LinearActuatorState.findOwnerOf(cachedPosition);
            // No owning actuator means no lift is applied this tick.
            if (actuator != null) actuator.applyBalloonLift(world, cachedPosition, liftPower);
        }
    }

    private void resolvePosition(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        try {
            ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType = BlockModule.BlockStateInfo.getComponentType();
            BlockModule.BlockStateInfo bsi = store.getComponent(myRef, bsiType);
            if (bsi == null) return;
            Vector3i pos = new Vector3i();
            // If fillWorldPos returns false or anything throws, positionResolved stays false and
            // the next tick retries.
            if (bsi.fillWorldPos(store, pos)) {
                this.cachedPosition   = pos;
                this.positionResolved = true;
            }
        } catch (Throwable ignored) {}
    }
}
