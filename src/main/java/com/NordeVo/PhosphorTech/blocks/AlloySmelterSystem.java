/*
 * Drives each AlloySmelterState once per chunk-store tick by passing the tick arguments straight
 * to the component's own tick, scheduled after fluid ticking and before chunk block ticking. The
 * component type given to the constructor is also the query, so only entities carrying an
 * AlloySmelterState are visited. The nested Cleanup system reacts when such an entity leaves the
 * store.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.energy.CrystallineFluxNetwork;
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;

import javax.annotation.Nonnull;

public class AlloySmelterSystem extends EntityTickingSystem<ChunkStore> {

    @Nonnull
    private final ComponentType<ChunkStore, AlloySmelterState> componentType;
    /**
     * Built once and shared by every instance, so getDependencies hands back the same immutable
     * set on each call.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER, FluidSystems.Ticking.class),
            new SystemDependency<>(Order.BEFORE, ChunkBlockTickSystem.Ticking.class)
    );

    public AlloySmelterSystem(ComponentType<ChunkStore, AlloySmelterState> componentType) {
        this.componentType = componentType;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        AlloySmelterState alloySmelterState = archetypeChunk.getComponent(index, this.componentType);
        // A missing component simply skips this entity for the tick.
        if (alloySmelterState != null) {
            alloySmelterState.tick(dt, index, archetypeChunk, store, commandBuffer);
        }

    }

    @Nonnull
    @Override
    public Set<Dependency<ChunkStore>> getDependencies(){
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<ChunkStore> getQuery(){
        // A ComponentType doubles as a Query that matches entities having that component.
        return this.componentType;
    }

    /**
     * Cleanup system.
     * Fires when the block entity is removed from the chunk: resets the block
     * to Off, marks the AlloySmelterState as removed and unregisters it from
     * the flux network.
     */
    public static class Cleanup extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, AlloySmelterState> componentType;

        public Cleanup(ComponentType<ChunkStore, AlloySmelterState> componentType) {
            this.componentType = componentType;
        }

        /**
         * Adding needs no work here.
         */
        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> h, @Nonnull AddReason r, @Nonnull Store<ChunkStore> s) {}

        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> h, @Nonnull RemoveReason r, @Nonnull Store<ChunkStore> s) {
            AlloySmelterState state = h.getComponent(this.componentType);
            if (state != null) {
                // Reset block back to Off
                try {
                    World world = s.getExternalData().getWorld();
                    if (world != null) BlockAnimator.applyBlockState(world, state.getPosition(), "Off");
                } catch (Throwable ignored) {}
                state.removed = true;
                // Both the position and this very instance are passed, so the call names the exact
                // state object at that spot.
                CrystallineFluxNetwork.unregisterExact(state.getPosition(), state);
            }
        }

        @Override
        public Query<ChunkStore> getQuery() {
            return this.componentType;
        }
    }
}
