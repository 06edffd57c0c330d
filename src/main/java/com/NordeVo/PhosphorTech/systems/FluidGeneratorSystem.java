/*
 * Ticks one fluid generator entity: it fetches the state component, lets the state advance itself,
 * and then pushes a UI refresh only when a page is watching that generator's position.
 */
package com.NordeVo.PhosphorTech.systems;

import com.NordeVo.PhosphorTech.blocks.FluidGeneratorState;
import com.NordeVo.PhosphorTech.ui.FluidGeneratorUIPage;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public class FluidGeneratorSystem {
    public void tick(float dt, int index, ArchetypeChunk<ChunkStore> archetypeChunk, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
        FluidGeneratorState state = (FluidGeneratorState) archetypeChunk.getComponent(index, FluidGeneratorState.COMPONENT_TYPE);
        // If the entity in this slot has no generator state, it is skipped.
        if (state == null) return;

        // The state advances before the refresh, so an open page shows this tick's values.
        state.tick(dt, index, archetypeChunk, store, commandBuffer);

        if (FluidGeneratorUIPage.hasWatcher(state.getPosition())) {
            FluidGeneratorUIPage.tickRefresh(state, store, state.getPosition());
        }
    }

    public void invalidate() {
    }

    public Vector3i getPosition() {
        return new Vector3i(0, 0, 0);
    }
}
