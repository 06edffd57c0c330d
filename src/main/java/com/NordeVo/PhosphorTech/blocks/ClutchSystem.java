/*
 * Ticks every ClutchState through its own tick method, after fluid ticking and before the chunk
 * block-tick system. On removal, the nested Cleanup detaches the clutch from the world. It resets
 * the block's visual to "Off", notifies OrbitechKineticCompat, flags the state removed and
 * unregisters it from GearNetwork. Only removals other than a chunk unload are also reported
 * through GearNetwork.onNodePermanentlyRemoved.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.OrbitechKineticCompat;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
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

/**
 * Drives ClutchState each tick; Cleanup unregisters the clutch from the
 * GearNetwork on block removal.
 */
public class ClutchSystem extends EntityTickingSystem<ChunkStore> {

    @Nonnull private final ComponentType<ChunkStore, ClutchState> componentType;

    /**
     * Each clutch ticks after FluidSystems.Ticking and before ChunkBlockTickSystem.Ticking in
     * every tick.
     */
    @Nonnull
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES =
            Set.of(new SystemDependency(Order.AFTER,  FluidSystems.Ticking.class),
                   new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class));

    public ClutchSystem(ComponentType<ChunkStore, ClutchState> componentType) {
        this.componentType = componentType;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        ClutchState state = archetypeChunk.getComponent(index, this.componentType);
        // Guards the lookup even though the query already requires ClutchState.
        if (state != null) {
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
     * Runs on every removal of an entity carrying ClutchState; the removal reason decides how much
     * GearNetwork is told.
     */
    public static class Cleanup extends HolderSystem<ChunkStore> {
        private final ComponentType<ChunkStore, ClutchState> componentType;

        public Cleanup(ComponentType<ChunkStore, ClutchState> componentType) {
            this.componentType = componentType;
        }

        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> holder, @Nonnull AddReason reason,
                                @Nonnull Store<ChunkStore> store) {
            // No work on add.
        }

        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder, @Nonnull RemoveReason reason,
                                    @Nonnull Store<ChunkStore> store) {
            ClutchState state = holder.getComponent(this.componentType);
            if (state != null) {
                // Fetched in its own try, so a lookup failure leaves w null instead of skipping
                // the cleanup that follows.
                World w = null;
                try { w = store.getExternalData().getWorld(); }
                catch (Throwable t) { /* tolerate */ }
                // Reset visual to Off and notify the kinetic compat layer.
                try {
                    // Both calls need a world and share one try, so if the visual reset throws,
                    // the compat notification is skipped too.
                    if (w != null) BlockAnimator.applyBlockState(w, state.getPosition(), "Off");
                    if (w != null) OrbitechKineticCompat.onRemoved(w, state.getPosition());
                } catch (Throwable t) { /* tolerate */ }
                // The flag and the exact unregistration run even when no world was found.
                state.removed = true;
                GearNetwork.unregisterExact(state.getPosition(), state);
                // Unloading only unregisters the node. Every other reason also calls
                // onNodePermanentlyRemoved, passing w even when it is null.
                if (reason != RemoveReason.UNLOAD) {
                    GearNetwork.onNodePermanentlyRemoved(state.getPosition(), w);
                }
            }
        }

        @Override
        public Query<ChunkStore> getQuery() { return this.componentType; }
    }
}
