/*
 * Engine ticking system for windmill block entities. Each tick resolves the windmill's state
 * against the store and gear network; only after that succeeds does it add joules above y=100 and
 * refresh a watching UI page. Declared dependencies place it after fluid ticking and before chunk
 * block ticking. The nested Cleanup system shares the WindmillState with the tick: on removal it
 * sets the removed flag and unregisters that exact instance from GearNetwork.
 */
package com.NordeVo.PhosphorTech.systems;

import com.NordeVo.PhosphorTech.blocks.WindmillState;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.ui.WindmillUIPage;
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

import org.joml.Vector3i;

public class WindmillSystem extends EntityTickingSystem<ChunkStore> {

    /**
     * This type is also returned as the query, so only entities that carry a windmill component
     * are handed to tick.
     */
    @Nonnull
    protected final ComponentType<ChunkStore, WindmillState> componentType;
    /**
     * Runs after fluid ticking and before chunk block ticking, the same order as the engine
     * system.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
        new SystemDependency(Order.AFTER, FluidSystems.Ticking.class),
        new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class)
    );

    public WindmillSystem(ComponentType<ChunkStore, WindmillState> componentType) {
        this.componentType = componentType;
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<ChunkStore> archetypeChunk, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
        WindmillState state = archetypeChunk.getComponent(index, WindmillState.COMPONENT_TYPE);
        // If the entity in this slot has no windmill state, it is skipped.
        if (state == null) return;
        // Nothing runs until the position is resolved and the windmill is on the gear network.
        if (!state.resolve(store, archetypeChunk.getReferenceTo(index))) return;

        // Windmill only generates above y=100
        if (state.getPosition().y > 100) {
            // The check is strict: a windmill at exactly y=100 resolves and refreshes its page but
            // adds no joules.
            state.generateJoules();
        }

        // Sending the refresh only when a page watches this position avoids building UI updates
        // nobody sees.
        if (WindmillUIPage.hasWatcher(state.getPosition())) {
            WindmillUIPage.tickRefresh(state, store, state.getPosition());
        }
    }

    public void invalidate() {
    }

    public Vector3i getPosition() {
        return new Vector3i(0, 0, 0);
    }

    @Nonnull
    @Override
    public Set<Dependency<ChunkStore>> getDependencies() {
        // Returns the same immutable Set.of instance on every call; the engine uses it to order
        // this system.
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<ChunkStore> getQuery() {
        // A ComponentType works as a query that matches every entity having that component.
        return this.componentType;
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, WindmillState> componentType;
        /**
         * The type given here must be the windmill component type, or removals will find no
         * WindmillState.
         */
        public Cleanup(ComponentType<ChunkStore, WindmillState> ct) { this.componentType = ct; }
        /**
         * Nothing is needed on add, since joining the network is left to resolve in the tick.
         */
        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> holder,
                                @Nonnull AddReason reason,
                                @Nonnull Store<ChunkStore> store) { }
        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder,
                                    @Nonnull RemoveReason reason,
                                    @Nonnull Store<ChunkStore> store) {
            // The holder may lack the component, and then there is nothing to unregister.
            WindmillState w = holder.getComponent(this.componentType);
            if (w != null) {
                // Set before leaving the network so a tick still pending on this instance returns
                // early.
                w.removed = true;
                // Only this instance is dropped, so a newer node at the same position stays.
                GearNetwork.unregisterExact(w.getPosition(), w);
            }
        }
        @Override
        public Query<ChunkStore> getQuery() { return this.componentType; }
    }
}
