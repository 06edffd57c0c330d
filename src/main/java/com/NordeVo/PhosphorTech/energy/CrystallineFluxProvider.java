package com.NordeVo.PhosphorTech.energy;

/**
 * Something that can push CF out.
 */
public interface CrystallineFluxProvider {
    long getCFStored();

    long getCFCapacity();

    /**
     * Returns CF removed, up to maxExtract; simulate only reports that amount.
     */
    long extractCF(long maxExtract, boolean simulate);
}
