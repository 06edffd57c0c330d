// Stand-in for the game server's event: an entity breaks the block at a position.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class BreakBlockEvent {
    private final Vector3i targetBlock;

    public BreakBlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
