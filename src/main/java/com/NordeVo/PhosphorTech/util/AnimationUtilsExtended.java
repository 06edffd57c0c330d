package com.NordeVo.PhosphorTech.util;

import com.NordeVo.PhosphorTech.animation.RuntimeAnimationContext;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.PlayerUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Animation helpers that keep a per-entity speed multiplier in
 * {@link RuntimeAnimationContext} instead of sending it in the packet.
 */
public class AnimationUtilsExtended {
    
    /**
     * Plays an animation on an entity with specified speed multiplier.
     * 
     * The multiplier is stored per entity ID; the packet itself is sent
     * with a playback speed of 1.0.
     * 
     * @param ref The entity reference
     * @param slot Animation slot to use
     * @param animationId Animation to play
     * @param speedMultiplier Speed multiplier (1.0 = normal, 2.0 = double speed, etc.)
     * @param sendToSelf Currently unused
     * @param accessor Component accessor
     */
    public static void playAnimation(@Nonnull Ref<EntityStore> ref, 
                                     @Nonnull AnimationSlot slot, 
                                     String animationId,
                                     float speedMultiplier,
                                     boolean sendToSelf, 
                                     @Nonnull ComponentAccessor<EntityStore> accessor) {
        NetworkId network = accessor.getComponent(ref, NetworkId.getComponentType());
        int entityId = network.getId();
        
        // The multiplier is stored before the packet goes out. The packet itself always carries
        // 1.0, so the speed change only takes effect where RuntimeAnimationContext is read.
        RuntimeAnimationContext.setSpeedMultiplier(entityId, speedMultiplier);

        // 1. Create the custom packet
        PlayAnimationExtended packet = new PlayAnimationExtended(
            entityId,
            null,
            animationId,
            slot,
            1.0f);

        // 2. Send the packet to every player that can see the entity
        PlayerUtil.forEachPlayerThatCanSeeEntity(ref, (targetEntityRef, targetPlayer, targetAccessor) -> {
            // The same packet instance is written to every viewer.
            targetPlayer.getPacketHandler().writeNoCache(packet);
        }, accessor);
    }

    public static void stopAnimation(@Nonnull Ref<EntityStore> ref, @Nonnull AnimationSlot slot, @Nonnull ComponentAccessor<EntityStore> accessor) {
        NetworkId network = accessor.getComponent(ref, NetworkId.getComponentType());
        int entityId = network.getId();
        // Only the stored multiplier is cleared; nothing is sent to viewers here.
        RuntimeAnimationContext.clear(entityId); // Clear cached speed multiplier
    }
}
