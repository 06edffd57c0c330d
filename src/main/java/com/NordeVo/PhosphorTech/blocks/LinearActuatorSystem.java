package com.NordeVo.PhosphorTech.blocks;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * ECS system that ticks live {@link LinearActuatorState} components on the
 * {@code ChunkStore}.
 */
public class LinearActuatorSystem extends BlockStateSystem<LinearActuatorState> {

    public LinearActuatorSystem(ComponentType<ChunkStore, LinearActuatorState> componentType) {
        super(componentType, LinearActuatorState::tick);
    }

    /** Cleanup on block-state removal. */
    public static class Cleanup extends BlockStateSystem.Cleanup<LinearActuatorState> {
        public Cleanup(ComponentType<ChunkStore, LinearActuatorState> ct) {
            super(ct, e -> {
                // Set first so a tick still pending on this instance returns early.
                e.removed = true;
                // invalidate leaves REGISTRY and the gear network, but keeps the REGISTRY entry
                // while the group is in free physics, where the actuator's cell is cleared as the
                // body moves and its page and blocks still resolve to it.
                e.invalidate();
            });
        }
    }
}
