package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link EngineState} components on the
 * {@code ChunkStore}.
 */
public class EngineSystem extends BlockStateSystem<EngineState> {

    public EngineSystem(ComponentType<ChunkStore, EngineState> componentType) {
        super(componentType, EngineState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<EngineState> {
        public Cleanup(ComponentType<ChunkStore, EngineState> ct) {
            super(ct, e -> {
                // Set before leaving REGISTRY so a tick still pending on this instance returns
                // early instead of putting it back.
                e.removed = true;
                // The two-argument remove drops the entry only while it still maps to this
                // instance, so a newer engine at the same position keeps its entry.
                EngineState.REGISTRY.remove(
                    VectorCompat.posKey(e.cachedPosition), e);
            });
        }
    }
}
