package com.NordeVo.PhosphorTech.mechanical;

/**
 * Optional interface for a mechanical block to advertise that it physically blocks
 * a gear adjacent to it from spinning.
 */
public interface GearBlocker {
    /**
     * @return true if this block is currently blocking a gear connection
     */
    boolean isGearBlocked();
}
