// Stand-in for the game server's player input queue.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an input queue and a mount id that starts at -1; clone keeps the mount id but starts with
 * an empty queue.
 */
public class PlayerInput implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerInput> TYPE = new ComponentType<>(PlayerInput.class);

    private final List<Object> inputUpdateQueue = new ArrayList<>();
    private int mountId = -1;

    public static ComponentType<EntityStore, PlayerInput> getComponentType() { return TYPE; }

    public List<Object> getMovementUpdateQueue() { return inputUpdateQueue; }
    public int getMountId() { return mountId; }
    public void setMountId(int mountId) { this.mountId = mountId; }

    /** A movement wish on the ground plane. */
    public static class WishMovement {
        private final double x;
        private final double z;

        public WishMovement(double x, double z) { this.x = x; this.z = z; }
    }

    @Override
    public PlayerInput clone() { PlayerInput p = new PlayerInput(); p.mountId = mountId; return p; }
}
