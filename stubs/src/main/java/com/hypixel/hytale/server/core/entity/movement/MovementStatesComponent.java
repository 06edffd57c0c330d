// Stand-in for the game server's movement states of an entity (crouching among them).
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Holds one MovementStates object that callers read and change through its getter; clone gives
 * fresh default states rather than a copy.
 */
public class MovementStatesComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE = new ComponentType<>(MovementStatesComponent.class);

    private final MovementStates states = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() { return TYPE; }

    public MovementStates getMovementStates() { return states; }

    @Override
    public MovementStatesComponent clone() { return new MovementStatesComponent(); }

    @Override public String toString() { return "crouching=" + states.crouching; }
}
