package com.NordeVo.PhosphorTech.blocks;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link BoreState} components on the
 * {@code ChunkStore}.
 */
public class BoreSystem extends BlockStateSystem<BoreState> {

    public BoreSystem(ComponentType<ChunkStore, BoreState> componentType) {
        super(componentType, BoreState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<BoreState> {
        public Cleanup(ComponentType<ChunkStore, BoreState> ct) {
            super(ct, e -> {
                // Set first so a tick still pending on this instance returns early.
                e.removed = true;
                // invalidate leaves REGISTRY and the gear network.
                e.invalidate();
            });
        }
    }
}
