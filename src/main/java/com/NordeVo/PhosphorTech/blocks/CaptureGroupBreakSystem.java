/*
 * Handles block-break events by removing the broken position from the CaptureGroup that contains
 * it, so group membership follows the world. Query.any() makes the handler run for every break
 * event, whatever components the breaking entity has. Positions that belong to no group are
 * ignored.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.rotary.CaptureGroup;
import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Keeps CaptureGroups consistent with the live world. When any participating
 * block is broken, drop it from its group.
 */
public class CaptureGroupBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    public CaptureGroupBreakSystem() {
        super(BreakBlockEvent.class);
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
        try {
            Vector3i pos = event.getTargetBlock();
            // Copies the event's position into a new vector, so the lookup and the removal use an
            // object separate from the event's own.
            Vector3i v = new Vector3i(pos.x, pos.y, pos.z);
            CaptureGroup group = CaptureGroupRegistry.getAt(v);
            if (group == null) return; // not part of any tracked group
            CaptureGroupRegistry.removeBlock(group.getId(), v);
            // substring(0, 8) throws for an id shorter than eight characters. The removal has
            // already happened by then, and the catch below absorbs the exception.
            System.out.println("[CaptureGroup] Removed broken block " + pos.x + "," + pos.y + "," + pos.z
                    + " from group " + group.getId().substring(0, 8));
        } catch (Throwable t) { /* swallow */ }
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() { return Query.any(); }
}
