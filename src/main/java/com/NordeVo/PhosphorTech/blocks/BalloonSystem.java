/*
 * Ticks every entity that has a BalloonState by forwarding the tick arguments to the state's tick,
 * ordered after fluid ticking and before chunk block ticking. The constructor's component type is
 * also used as the query. The nested Cleanup system, when such an entity is removed, flags the
 * state so later tick calls return early, and deletes its entry from BalloonState.REGISTRY.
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

public class BalloonSystem extends EntityTickingSystem<ChunkStore> {

    @Nonnull private final ComponentType<ChunkStore, BalloonState> componentType;
    /**
     * A single immutable set shared by all instances and returned as is by getDependencies.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER,  FluidSystems.Ticking.class),
            new SystemDependency<>(Order.BEFORE, ChunkBlockTickSystem.Ticking.class)
    );

    public BalloonSystem(ComponentType<ChunkStore, BalloonState> componentType) {
        this.componentType = componentType;
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        BalloonState state = archetypeChunk.getComponent(index, this.componentType);
        // An entity lacking the component is skipped for this tick.
        if (state != null) {
            state.tick(dt, index, archetypeChunk, store, commandBuffer);
        }
    }

    @Nonnull @Override
    public Set<Dependency<ChunkStore>> getDependencies() { return DEPENDENCIES; }

    @Nonnull @Override
    public Query<ChunkStore> getQuery() { return this.componentType; }

    /** Cleanup — remove from registry on block removal. */
    public static class Cleanup extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, BalloonState> componentType;

        public Cleanup(ComponentType<ChunkStore, BalloonState> componentType) {
            this.componentType = componentType;
        }

        /**
         * Adding needs no work, since the state registers itself lazily in its tick after its
         * position resolves.
         */
        @Override public void onEntityAdd(@Nonnull Holder<ChunkStore> h, @Nonnull AddReason r, @Nonnull Store<ChunkStore> s) {}

        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> h, @Nonnull RemoveReason r,
                                    @Nonnull Store<ChunkStore> s) {
            BalloonState state = h.getComponent(this.componentType);
            if (state != null) {
                // Setting the flag first makes any further tick on this state return at once.
                state.removed = true;
                // The value-checked remove deletes the entry only while it still points at this
                // state, so a different balloon now under the same key stays; an unresolved state
                // builds its key from (0,0,0) and removes nothing there.
                BalloonState.REGISTRY.remove(VectorCompat.posKey(state.cachedPosition), state);
            }
        }

        @Override public Query<ChunkStore> getQuery() { return this.componentType; }
    }
}
