package com.NordeVo.PhosphorTech.energy;

/**
 * Optional hook for machines that react when adjacent CF connections change.
 */
public interface CrystallineFluxConnectable {
    /**
     * No argument says which side changed, so implementers must re-check their own neighbors.
     */
    void onNeighborCFChanged();
}
