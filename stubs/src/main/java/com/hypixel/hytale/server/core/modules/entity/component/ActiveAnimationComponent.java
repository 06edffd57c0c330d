// Stand-in for the game server's entity animation per slot.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one animation name per slot in an enum map, replacing it on each set; clone copies the
 * map.
 */
public class ActiveAnimationComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ActiveAnimationComponent> TYPE = new ComponentType<>(ActiveAnimationComponent.class);

    private final Map<AnimationSlot, String> playing = new EnumMap<>(AnimationSlot.class);

    public static ComponentType<EntityStore, ActiveAnimationComponent> getComponentType() { return TYPE; }

    public void setPlayingAnimation(AnimationSlot slot, String animation) { playing.put(slot, animation); }

    @Override
    public ActiveAnimationComponent clone() {
        ActiveAnimationComponent c = new ActiveAnimationComponent();
        c.playing.putAll(playing);
        return c;
    }

    @Override public String toString() { return "animations=" + playing; }
}
