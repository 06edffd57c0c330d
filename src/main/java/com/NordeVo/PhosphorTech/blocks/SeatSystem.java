package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link SeatState} components on the
 * {@code ChunkStore}.
 */
public class SeatSystem extends BlockStateSystem<SeatState> {

    public SeatSystem(ComponentType<ChunkStore, SeatState> componentType) {
        super(componentType, SeatState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<SeatState> {
        public Cleanup(ComponentType<ChunkStore, SeatState> ct) {
            super(ct, s -> {
                // Set before leaving REGISTRY so a tick still pending on this instance returns
                // early instead of putting it back.
                s.removed = true;
                // The two-argument remove drops the entry only while it still maps to this
                // instance, so a newer seat at the same position keeps its entry.
                SeatState.REGISTRY.remove(VectorCompat.posKey(s.cachedPosition), s);
            });
        }
    }
}
