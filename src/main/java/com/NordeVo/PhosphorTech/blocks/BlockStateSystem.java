package com.NordeVo.PhosphorTech.blocks;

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
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * ECS system that ticks live block-state components of one type on the {@code ChunkStore}. Each
 * state's system is a subclass of its own, with a {@code Cleanup} of its own, so that each is
 * registered under its own class.
 */
public class BlockStateSystem<T> extends EntityTickingSystem<ChunkStore> {

    /** The tick of one state, in the form of the states' own {@code tick}. */
    @FunctionalInterface
    public interface Ticker<T> {
        void tick(T state, float dt, int index, ArchetypeChunk<ChunkStore> archetypeChunk,
                  Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer);
    }

    @Nonnull
    protected final ComponentType<ChunkStore, T> componentType;
    private final Ticker<T> ticker;
    /**
     * Runs after fluid ticking and before chunk block ticking, the same order as the tank and
     * crank systems.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
        new SystemDependency(Order.AFTER, FluidSystems.Ticking.class),
        new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class)
    );

    protected BlockStateSystem(ComponentType<ChunkStore, T> componentType, Ticker<T> ticker) {
        this.componentType = componentType;
        this.ticker = ticker;
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        T state = archetypeChunk.getComponent(index, this.componentType);
        if (state != null) {
            this.ticker.tick(state, dt, index, archetypeChunk, store, commandBuffer);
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
        // The component type itself is the query, so only entities carrying the state are ticked.
        return this.componentType;
    }

    /** Cleanup on block-state removal: hands the removed state to {@code onRemoved}. */
    public static class Cleanup<T> extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, T> componentType;
        private final Consumer<T> onRemoved;
        protected Cleanup(ComponentType<ChunkStore, T> ct, Consumer<T> onRemoved) {
            this.componentType = ct;
            this.onRemoved = onRemoved;
        }
        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> holder,
                                @Nonnull AddReason reason,
                                @Nonnull Store<ChunkStore> store) { }
        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder,
                                    @Nonnull RemoveReason reason,
                                    @Nonnull Store<ChunkStore> store) {
            // Runs for every removal reason, unload included.
            T state = holder.getComponent(this.componentType);
            if (state != null) this.onRemoved.accept(state);
        }
        @Override
        public Query<ChunkStore> getQuery() { return this.componentType; }
    }
}
