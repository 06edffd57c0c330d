/*
 * Ticks one solar panel entity: it adds CF only when the panel sits above y=120, then refreshes
 * the panel's UI page if someone is watching its position.
 */
package com.NordeVo.PhosphorTech.systems;

import com.NordeVo.PhosphorTech.blocks.SolarPanelState;
import com.NordeVo.PhosphorTech.ui.SolarPanelUIPage;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public class SolarPanelSystem {
    public void tick(float dt, int index, ArchetypeChunk<ChunkStore> archetypeChunk, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
        SolarPanelState state = (SolarPanelState) archetypeChunk.getComponent(index, SolarPanelState.COMPONENT_TYPE);
        // If the entity has no panel state, it is skipped.
        if (state == null) return;

        // Solar panel only generates at high altitude (y > 120)
        if (state.getPosition().y > 120) {
            // The check is strict, so a panel at exactly y=120 gives nothing.
            state.generateCF();
        }

        // The refresh runs whether or not the panel generated, so a low panel's page still
        // updates.
        if (SolarPanelUIPage.hasWatcher(state.getPosition())) {
            SolarPanelUIPage.tickRefresh(state, store, state.getPosition());
        }
    }

    public void invalidate() {
    }

    public Vector3i getPosition() {
        return new Vector3i(0, 0, 0);
    }
}
