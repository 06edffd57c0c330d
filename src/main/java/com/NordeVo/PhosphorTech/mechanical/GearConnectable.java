package com.NordeVo.PhosphorTech.mechanical;

/**
 * Interface for structures that offer a gear-mesh connection point along one axis.
 */
public interface GearConnectable {
    /**
     * Returns the axis this structure occupies.
     */
    ShaftAxis getGearAxis();
}
