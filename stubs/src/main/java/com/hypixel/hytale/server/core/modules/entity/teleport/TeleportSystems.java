// Stand-in for the game server's teleport handling.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/**
 * Apply copies each pending teleport's position, and its rotation unless x is NaN, onto the
 * transform and removes the Teleport; queueAndSendClientTeleport sets the position and only yaw
 * from body's y, ignores look and resetVelocity, and records the position.
 */
public final class TeleportSystems {
    private TeleportSystems() {}

    /** Applies each pending Teleport to the entity's transform, then drops it. */
    public static class Apply extends EntityTickingSystem<EntityStore> {
        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> buffer) {
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            Teleport t = chunk.getComponent(index, Teleport.getComponentType());
            TransformComponent tc = chunk.getComponent(index, TransformComponent.getComponentType());
            if (tc != null) {
                var p = t.getTransform().getPosition();
                tc.setPosition(p.x, p.y, p.z);
                var r = t.getTransform().getRotation();
                if (!Float.isNaN(r.x)) tc.setRotation(r.x, r.y, r.z);
            }
            buffer.tryRemoveComponent(ref, Teleport.getComponentType());
        }

        @Override
        public Query<EntityStore> getQuery() { return Teleport.getComponentType(); }
    }

    /** Moves the player's entity at once and tells its client; NaN rotation parts keep their value. */
    public static void queueAndSendClientTeleport(PlayerRef player, Vector3d position, Rotation3f body, Rotation3f look,
                                                  boolean resetVelocity) {
        Ref<EntityStore> ref = player.getReference();
        TransformComponent tc = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return;
        tc.setPosition(position.x, position.y, position.z);
        if (!Float.isNaN(body.y)) tc.getRotation().x = body.y;
        player.getTeleportAckTracker().add(position);
    }
}
