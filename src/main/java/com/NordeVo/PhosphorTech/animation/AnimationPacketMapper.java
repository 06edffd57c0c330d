/*
 * Builds the network animation packet for one entity by converting the model animation and setting
 * its speed to the asset's base speed times that entity's multiplier from RuntimeAnimationContext,
 * which is 1.0 when none is set.
 */
package com.NordeVo.PhosphorTech.animation;

import com.hypixel.hytale.protocol.Animation;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;

public class AnimationPacketMapper {
    
    public static Animation toPacket(ModelAsset.Animation animation, int entityId) {
        Animation packet = animation.toPacket();
        float multiplier = RuntimeAnimationContext.getSpeedMultiplier(entityId);
        packet.speed = animation.getSpeed() * multiplier;
        return packet;
    }
}
