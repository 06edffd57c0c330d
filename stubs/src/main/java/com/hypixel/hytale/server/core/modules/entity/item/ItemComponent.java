// Stand-in for the game server's dropped item entity.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/**
 * generateItemDrop builds a holder with the item and a transform whose yaw is the rotation's y and
 * pitch its x; the store and the velocity go unused.
 */
public class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>(ItemComponent.class);

    private final ItemStack item;

    public ItemComponent(ItemStack item) { this.item = item; }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() { return TYPE; }

    public ItemStack getItem() { return item; }

    /** A detached item-drop entity at the position; the caller adds it to the store. */
    public static Holder<EntityStore> generateItemDrop(Store<EntityStore> store, ItemStack item, Vector3d position,
                                                       Rotation3f rotation, float vx, float vy, float vz) {
        Holder<EntityStore> h = new Holder<>();
        h.addComponent(TYPE, new ItemComponent(item));
        h.addComponent(TransformComponent.getComponentType(), new TransformComponent(
                new com.hypixel.hytale.math.vector.Vector3d(position.x, position.y, position.z),
                new Vector3f(rotation.y, rotation.x, rotation.z)));
        return h;
    }

    @Override
    public ItemComponent clone() { return new ItemComponent(item); }

    @Override public String toString() { return "item=" + item; }
}
