package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link CaptureCrateState} components on the
 * {@code ChunkStore}.
 */
public class CaptureCrateSystem extends BlockStateSystem<CaptureCrateState> {

    public CaptureCrateSystem(ComponentType<ChunkStore, CaptureCrateState> componentType) {
        super(componentType, CaptureCrateState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<CaptureCrateState> {
        public Cleanup(ComponentType<ChunkStore, CaptureCrateState> ct) {
            super(ct, e -> {
                // The two-argument remove drops the entry only while it still maps to this
                // instance, so a newer crate at the same position keeps its entry.
                CaptureCrateState.REGISTRY.remove(VectorCompat.posKey(e.cachedPosition), e);
            });
        }
    }
}
