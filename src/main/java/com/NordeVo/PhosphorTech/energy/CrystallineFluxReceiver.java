package com.NordeVo.PhosphorTech.energy;

/**
 * Something that can accept CF.
 */
public interface CrystallineFluxReceiver {
    long getCFStored();

    long getCFCapacity();

    /**
     * Returns CF taken, up to maxReceive; simulate only reports that amount.
     */
    long receiveCF(long maxReceive, boolean simulate);
}
