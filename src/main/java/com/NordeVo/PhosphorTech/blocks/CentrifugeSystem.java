/*
 * Runs each centrifuge block's own tick once per world tick. The nested Cleanup system tears the
 * centrifuge down when its block entity is removed. The query is the component type itself, so
 * only chunk-store entities that carry a CentrifugeState are ticked. The dependencies place this
 * system after fluid ticking and before the chunk block-tick system. On removal, Cleanup switches
 * the block's visual state to "Off", marks the state removed and unregisters it from
 * CrystallineFluxNetwork at its position.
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

public class CentrifugeSystem extends EntityTickingSystem<ChunkStore> {

    @Nonnull private final ComponentType<ChunkStore, CentrifugeState> componentType;

    /**
     * Shared by every instance. Each centrifuge ticks after FluidSystems.Ticking has run for the
     * tick and before ChunkBlockTickSystem.Ticking.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES =
            Set.of(new SystemDependency(Order.AFTER,  FluidSystems.Ticking.class),
                   new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class));

    public CentrifugeSystem(ComponentType<ChunkStore, CentrifugeState> componentType) {
        this.componentType = componentType;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        CentrifugeState state = archetypeChunk.getComponent(index, this.componentType);
        // Guards the lookup even though the query already requires the component.
        if (state != null) {
            // Hands the full tick context to the state, which holds all centrifuge logic; this
            // system only schedules it.
            state.tick(dt, index, archetypeChunk, store, commandBuffer);
        }
    }

    @Nonnull
    @Override
    public Set<Dependency<ChunkStore>> getDependencies() { return DEPENDENCIES; }

    @Nonnull
    @Override
    public Query<ChunkStore> getQuery() { return this.componentType; }

    /**
     * Removal hook, registered as its own system. It runs for every removal reason, unloads
     * included.
     */
    public static class Cleanup extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, CentrifugeState> componentType;

        public Cleanup(ComponentType<ChunkStore, CentrifugeState> componentType) {
            this.componentType = componentType;
        }

        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> holder, @Nonnull AddReason reason,
                                @Nonnull Store<ChunkStore> store) {}

        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder, @Nonnull RemoveReason reason,
                                    @Nonnull Store<ChunkStore> store) {
            CentrifugeState state = holder.getComponent(this.componentType);
            if (state != null) {
                // Only the visual reset is wrapped, so a failed world lookup or animation call
                // still lets the flag and the network unregistration below run.
                try {
                    World w = store.getExternalData().getWorld();
                    if (w != null) BlockAnimator.applyBlockState(w, state.getPosition(), "Off");
                } catch (Throwable t) { /* tolerate */ }
                // Marked removed before leaving the network, whatever the removal reason.
                state.removed = true;
                CrystallineFluxNetwork.unregisterExact(state.getPosition(), state);
            }
        }

        @Override
        public Query<ChunkStore> getQuery() { return this.componentType; }
    }
}
