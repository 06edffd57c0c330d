// Stand-in for the game server's player helpers.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PlayerUtil {
    private PlayerUtil() {}

    public interface ViewerAction {
        void accept(Ref<EntityStore> viewerRef, PlayerRef viewer, ComponentAccessor<EntityStore> accessor);
    }

    /** Calls the action for every player of the entity's world (all of them see everything). */
    public static void forEachPlayerThatCanSeeEntity(Ref<EntityStore> ref, ViewerAction action, ComponentAccessor<EntityStore> accessor) {
        for (PlayerRef p : accessor.getExternalData().getWorld().getPlayerRefs()) action.accept(p.getReference(), p, accessor);
    }
}
