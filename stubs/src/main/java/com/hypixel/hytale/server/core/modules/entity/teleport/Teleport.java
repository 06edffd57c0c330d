// Stand-in for the game server's pending teleport of an entity; the world applies it on its next tick.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * A pending world and transform with velocity reset on by default; withoutVelocityReset turns it
 * off on the same object and returns it.
 */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>(Teleport.class);

    private final World world;
    private final Transform transform;
    private boolean resetVelocity = true;

    private Teleport(World world, Transform transform) { this.world = world; this.transform = transform; }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createForPlayer(World world, Transform transform) { return new Teleport(world, transform); }

    public Teleport withoutVelocityReset() { resetVelocity = false; return this; }

    public World getWorld() { return world; }
    public Transform getTransform() { return transform; }
    public boolean isResetVelocity() { return resetVelocity; }

    @Override
    public Teleport clone() { Teleport t = new Teleport(world, transform); t.resetVelocity = resetVelocity; return t; }
}
