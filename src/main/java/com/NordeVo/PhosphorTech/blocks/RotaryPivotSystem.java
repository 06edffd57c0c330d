package com.NordeVo.PhosphorTech.blocks;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link RotaryPivotState} components on the
 * {@code ChunkStore}.
 */
public class RotaryPivotSystem extends BlockStateSystem<RotaryPivotState> {

    public RotaryPivotSystem(ComponentType<ChunkStore, RotaryPivotState> componentType) {
        super(componentType, RotaryPivotState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<RotaryPivotState> {
        public Cleanup(ComponentType<ChunkStore, RotaryPivotState> ct) {
            super(ct, e -> {
                // Set first so a tick still pending on this instance returns early.
                e.removed = true;
                // invalidate leaves REGISTRY and the gear network, each only while the entry
                // still maps to this instance.
                e.invalidate();
            });
        }
    }
}
