package com.NordeVo.PhosphorTech.mechanical;

/**
 * Interface for any block entity that participates in the PhosphorTech
 * gear / shaft mechanical network.
 */
public interface MechanicalCapable {
    /** Called when an adjacent block changes in the gear/shaft network. */
    void onNeighborGearChanged();
}
