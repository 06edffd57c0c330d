package com.NordeVo.PhosphorTech.systems;

import com.NordeVo.PhosphorTech.blocks.WindmillState;
import com.NordeVo.PhosphorTech.ui.WindmillUIPage;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public class WindmillSystem {
    public void tick(float dt, int index, ArchetypeChunk<ChunkStore> archetypeChunk, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
        WindmillState state = (WindmillState) archetypeChunk.getComponent(index, WindmillState.COMPONENT_TYPE);
        if (state == null) return;

        // Windmill only generates above y=100
        if (state.getPosition().y > 100) {
            state.generateJoules();
        }

        // Refresh comes after generating, so a watching page sees this tick's joules. It is
        // skipped when nobody watches.
        if (WindmillUIPage.hasWatcher(state.getPosition())) {
            WindmillUIPage.tickRefresh(state, store, state.getPosition());
        }
    }

    public void invalidate() {
    }

    public Vector3i getPosition() {
        return new Vector3i(0, 0, 0);
    }
}
