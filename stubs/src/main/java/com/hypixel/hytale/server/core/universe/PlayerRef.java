// Stand-in for the game server's handle on a connected player: their entity, chat, and client connection.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.Deque;

public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);

    private final String username;
    private Ref<EntityStore> entity;
    private final PacketHandler packetHandler = new PacketHandler();
    private final Deque<Object> teleportAckTracker = new ArrayDeque<>();

    public PlayerRef(String username) { this.username = username; }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public String getUsername() { return username; }
    public Ref<EntityStore> getReference() { return entity; }
    public void setReference(Ref<EntityStore> entity) { this.entity = entity; }
    public boolean isValid() { return entity != null && entity.isValid(); }
    public PacketHandler getPacketHandler() { return packetHandler; }

    /** Teleports the client has not acknowledged yet. */
    public Deque<Object> getTeleportAckTracker() { return teleportAckTracker; }

    public Transform getTransform() {
        TransformComponent tc = entity.getStore().getComponent(entity, TransformComponent.getComponentType());
        return new Transform(tc.getPosition().x, tc.getPosition().y, tc.getPosition().z,
                tc.getRotation().x, tc.getRotation().y, tc.getRotation().z);
    }

    public Rotation3f getHeadRotation() {
        TransformComponent tc = entity.getStore().getComponent(entity, TransformComponent.getComponentType());
        return new Rotation3f(tc.getRotation().y, tc.getRotation().x, tc.getRotation().z);
    }

    public void sendMessage(Message message) {
        entity.getStore().getComponent(entity, Player.getComponentType()).sendMessage(message);
    }

    @Override
    public PlayerRef clone() { return this; }
}
