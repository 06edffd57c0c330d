package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * Ticks each BallastState and hands the work to the state's own tick.
 */
public class BallastSystem extends BlockStateSystem<BallastState> {

    public BallastSystem(ComponentType<ChunkStore, BallastState> componentType) {
        super(componentType, BallastState::tick);
    }

    /** Cleanup — remove from registry on block removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<BallastState> {
        public Cleanup(ComponentType<ChunkStore, BallastState> ct) {
            super(ct, state -> {
                // Flagged first so that the state ignores any further tick.
                state.removed = true;
                // The two-argument remove drops the entry only if it still maps to this state, so
                // a newer ballast under the same key stays registered. A state that never resolved
                // its position was never registered, so this is then a no-op.
                BallastState.REGISTRY.remove(VectorCompat.posKey(state.cachedPosition), state);
            });
        }
    }
}
