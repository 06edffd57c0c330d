package com.NordeVo.PhosphorTech.systems;

import com.NordeVo.PhosphorTech.blocks.BlockStateSystem;
import com.NordeVo.PhosphorTech.blocks.WindmillState;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.ui.WindmillUIPage;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public class WindmillSystem extends BlockStateSystem<WindmillState> {

    public WindmillSystem(ComponentType<ChunkStore, WindmillState> componentType) {
        super(componentType);
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<ChunkStore> archetypeChunk, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
        WindmillState state = (WindmillState) archetypeChunk.getComponent(index, WindmillState.COMPONENT_TYPE);
        if (state == null) return;
        // Nothing runs until the position is resolved and the windmill is on the gear network.
        if (!state.resolve(store, archetypeChunk.getReferenceTo(index))) return;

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

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<WindmillState> {
        public Cleanup(ComponentType<ChunkStore, WindmillState> ct) {
            super(ct, w -> {
                // Set before leaving the network so a tick still pending on this instance returns
                // early.
                w.removed = true;
                // Only this instance is dropped, so a newer node at the same position stays.
                GearNetwork.unregisterExact(w.getPosition(), w);
            });
        }
    }
}
