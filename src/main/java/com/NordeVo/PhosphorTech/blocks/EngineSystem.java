/*
 * Drives every EngineState component in the chunk store once per server tick by handing each one
 * to EngineState.tick. It is ordered after fluid ticking and before chunk block ticking. The
 * nested Cleanup system runs when an engine's holder is removed. It flags the component as removed
 * and drops it from EngineState.REGISTRY, so later ticks skip it and registry lookups no longer
 * find it.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.builtin.blocktick.system.ChunkBlockTickSystem;
import com.hypixel.hytale.builtin.fluid.FluidSystems;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * ECS system that ticks live {@link EngineState} components on the
 * {@code ChunkStore}.
 */
public class EngineSystem extends EntityTickingSystem<ChunkStore> {

    /**
     * Serves as the query, so only entities carrying an EngineState are visited, and also fetches
     * the component for each visited index.
     */
    @Nonnull
    protected final ComponentType<ChunkStore, EngineState> componentType;
    /**
     * Static, immutable ordering constraints shared by every instance and returned unchanged from
     * getDependencies; the scheduler runs this system after fluid ticking and before chunk block
     * ticking.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
        new SystemDependency(Order.AFTER, FluidSystems.Ticking.class),
        new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class)
    );

    public EngineSystem(ComponentType<ChunkStore, EngineState> componentType) {
        this.componentType = componentType;
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        EngineState e = archetypeChunk.getComponent(index, this.componentType);
        // The query already limits visits to entities with this component, so this check only
        // skips an index whose component is missing. The engine's own tick then resolves its
        // position, enters the registry and fires.
        if (e != null) {
            e.tick(dt, index, archetypeChunk, store, commandBuffer);
        }
    }

    @Nonnull
    @Override
    public Set<Dependency<ChunkStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<ChunkStore> getQuery() {
        // A ComponentType works directly as the query, matching every entity that has an
        // EngineState.
        return this.componentType;
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, EngineState> componentType;
        public Cleanup(ComponentType<ChunkStore, EngineState> ct) { this.componentType = ct; }
        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> holder,
                                @Nonnull AddReason reason,
                                @Nonnull Store<ChunkStore> store) { }
        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder,
                                    @Nonnull RemoveReason reason,
                                    @Nonnull Store<ChunkStore> store) {
            EngineState e = holder.getComponent(this.componentType);
            if (e != null) {
                // Once this is set, any later EngineState.tick call on this instance returns at
                // its first check, before it can register or fire.
                e.removed = true;
                // The two-argument remove deletes the entry only while the key still maps to this
                // same instance, so a newer engine registered at the same position stays in place.
                EngineState.REGISTRY.remove(
                    VectorCompat.posKey(e.cachedPosition), e);
            }
        }
        @Override
        public Query<ChunkStore> getQuery() { return this.componentType; }
    }
}
