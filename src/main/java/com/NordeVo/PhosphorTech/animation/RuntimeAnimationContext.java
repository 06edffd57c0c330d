/*
 * Keeps a per-entity animation speed multiplier in one static concurrent map keyed by entity id
 * and shared by every caller; an entry stays until clear removes it, and an id with no entry reads
 * as 1.0.
 */
package com.NordeVo.PhosphorTech.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeAnimationContext {
    
    private static final Map<Integer, Float> SPEED_MULTIPLIERS = new ConcurrentHashMap<>();
    
    public static void setSpeedMultiplier(int entityId, float multiplier) {
        SPEED_MULTIPLIERS.put(entityId, multiplier);
    }
    
    public static float getSpeedMultiplier(int entityId) {
        return SPEED_MULTIPLIERS.getOrDefault(entityId, 1.0f);
    }
    
    public static void clear(int entityId) {
        SPEED_MULTIPLIERS.remove(entityId);
    }
}
