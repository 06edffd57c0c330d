// Stand-in for the game server's network id of an entity.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * next hands out ids from 1 upward across all instances; clone returns the same object.
 */
public class NetworkId implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NetworkId> TYPE = new ComponentType<>(NetworkId.class);
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private final int id;

    public NetworkId(int id) { this.id = id; }

    public static NetworkId next() { return new NetworkId(NEXT.getAndIncrement()); }

    public static ComponentType<EntityStore, NetworkId> getComponentType() { return TYPE; }

    public int getId() { return id; }

    @Override
    public NetworkId clone() { return this; }

    @Override public String toString() { return "networkId=" + id; }
}
