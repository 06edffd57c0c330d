package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link ThrusterState} components on the
 * {@code ChunkStore}.
 */
public class ThrusterSystem extends BlockStateSystem<ThrusterState> {

    public ThrusterSystem(ComponentType<ChunkStore, ThrusterState> componentType) {
        super(componentType, ThrusterState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<ThrusterState> {
        public Cleanup(ComponentType<ChunkStore, ThrusterState> ct) {
            super(ct, t -> {
                // Set before leaving REGISTRY so a tick still pending on this instance returns
                // early instead of putting it back.
                t.removed = true;
                // The two-argument remove drops the entry only while it still maps to this
                // instance, so a newer thruster at the same position keeps its entry.
                ThrusterState.REGISTRY.remove(VectorCompat.posKey(t.cachedPosition), t);
            });
        }
    }
}
