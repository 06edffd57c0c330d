// Stand-in for the game server's entity bounding box.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Wraps one Box; clone shares that same Box with the copy.
 */
public class BoundingBox implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BoundingBox> TYPE = new ComponentType<>(BoundingBox.class);

    private final Box box;

    public BoundingBox(Box box) { this.box = box; }

    public static ComponentType<EntityStore, BoundingBox> getComponentType() { return TYPE; }

    public Box getBox() { return box; }

    @Override
    public BoundingBox clone() { return new BoundingBox(box); }
}
