// Stand-in for the game server's entity position and rotation (x yaw, y pitch, z roll).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3dc;

/**
 * Holds mutable position and rotation vectors that the setters change in place; teleportPosition
 * sets only the position, and clone copies both vectors.
 */
public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent.class);

    private final Vector3d position;
    private final Vector3f rotation;

    public TransformComponent(Vector3d position, Vector3f rotation) { this.position = position; this.rotation = rotation; }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }
    public Vector3f getRotation() { return rotation; }

    public void setPosition(double x, double y, double z) { position.x = x; position.y = y; position.z = z; }

    public void setRotation(float yaw, float pitch, float roll) { rotation.x = yaw; rotation.y = pitch; rotation.z = roll; }

    public void teleportPosition(Vector3dc p) { setPosition(p.x(), p.y(), p.z()); }

    @Override
    public TransformComponent clone() {
        return new TransformComponent(new Vector3d(position.x, position.y, position.z), new Vector3f(rotation.x, rotation.y, rotation.z));
    }

    @Override public String toString() { return "pos=" + position + " rot=" + rotation; }
}
