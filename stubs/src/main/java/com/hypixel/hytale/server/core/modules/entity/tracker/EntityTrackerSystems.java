// Stand-in for the game server's entity tracking: what a player's client sees.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityTrackerSystems {
    /** The client connection a player's entity updates go to. */
    public static class EntityViewer implements Component<EntityStore> {
        private static final ComponentType<EntityStore, EntityViewer> TYPE = new ComponentType<>(EntityViewer.class);

        public final PacketHandler packetReceiver;

        public EntityViewer(PacketHandler packetReceiver) { this.packetReceiver = packetReceiver; }

        public static ComponentType<EntityStore, EntityViewer> getComponentType() { return TYPE; }

        @Override
        public EntityViewer clone() { return this; }
    }
}
