// Stand-in for the game server's entity velocity, changed by instructions.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class Velocity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Velocity> TYPE = new ComponentType<>(Velocity.class);

    private final Vector3d velocity = new Vector3d();

    public static ComponentType<EntityStore, Velocity> getComponentType() { return TYPE; }

    public void addInstruction(Vector3d v, Object config, ChangeVelocityType type) {
        if (type == ChangeVelocityType.Set) velocity.set(v); else velocity.add(v);
    }

    public Vector3d getVelocity() { return velocity; }

    @Override
    public Velocity clone() { Velocity c = new Velocity(); c.velocity.set(velocity); return c; }

    @Override public String toString() { return "velocity=" + velocity; }
}
