// Stand-in for the game server's interactions of an entity: the root interaction each
// interaction type runs when a player uses the entity.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps each interaction type to a root interaction id, with null where none is set; clone copies
 * the map.
 */
public class Interactions implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Interactions> TYPE = new ComponentType<>(Interactions.class);

    private final Map<InteractionType, String> rootIds = new EnumMap<>(InteractionType.class);

    public static ComponentType<EntityStore, Interactions> getComponentType() { return TYPE; }

    public void setInteractionId(InteractionType type, String rootId) { rootIds.put(type, rootId); }

    public String getInteractionId(InteractionType type) { return rootIds.get(type); }

    @Override
    public Interactions clone() { Interactions c = new Interactions(); c.rootIds.putAll(rootIds); return c; }

    @Override public String toString() { return "interactions=" + rootIds; }
}
