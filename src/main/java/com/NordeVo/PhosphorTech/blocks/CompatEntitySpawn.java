package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.interactions.RotaryVisualBlockProxyInteraction;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.DisplayedBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * Entities that show a block type: the visuals of moving groups, physics clusters and ropes.
 * Rotations are in radians about x, y and z (pitch, yaw, roll).
 */
public final class CompatEntitySpawn {

    private CompatEntitySpawn() {}

    /**
     * Spawns a visual of the block type at the position and rotation. A usable visual carries the
     * proxy root interaction, so using it reaches the block it stands for.
     */
    public static Ref<EntityStore> spawnBlockVisual(Store<EntityStore> store, String blockTypeId,
                                                    double x, double y, double z,
                                                    float rotX, float rotY, float rotZ,
                                                    @Nullable String animName, boolean usable) {
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(TransformComponent.getComponentType(),
                new TransformComponent(new Vector3d(x, y, z), new Vector3f(rotY, rotX, rotZ)));
        holder.addComponent(DisplayedBlock.getComponentType(), new DisplayedBlock(blockTypeId));
        holder.addComponent(NetworkId.getComponentType(), NetworkId.next());
        if (animName != null) {
            ActiveAnimationComponent anim = new ActiveAnimationComponent();
            anim.setPlayingAnimation(AnimationSlot.Movement, animName);
            holder.addComponent(ActiveAnimationComponent.getComponentType(), anim);
        }
        if (usable) {
            Interactions interactions = new Interactions();
            interactions.setInteractionId(InteractionType.Use, RotaryVisualBlockProxyInteraction.ROOT_INTERACTION_ID);
            holder.addComponent(Interactions.getComponentType(), interactions);
        }
        return store.addEntity(holder, AddReason.SPAWN);
    }

    /** Moves and turns the visual; a null or removed ref is left alone. */
    public static void updateEntityTransform(Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                                             double x, double y, double z,
                                             float rotX, float rotY, float rotZ) {
        if (ref == null || !ref.isValid()) return;
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return;
        tc.setPosition(x, y, z);
        tc.setRotation(rotY, rotX, rotZ);
    }

    /** Shows another block type on the visual; "" removes the visual. */
    public static void replaceBlockType(Store<EntityStore> store, @Nullable Ref<EntityStore> ref, String blockTypeId) {
        if (ref == null || !ref.isValid()) return;
        if (blockTypeId.isEmpty()) {
            store.removeEntity(ref, RemoveReason.REMOVE);
            return;
        }
        DisplayedBlock shown = store.getComponent(ref, DisplayedBlock.getComponentType());
        if (shown != null) shown.setBlockTypeId(blockTypeId);
    }
}
