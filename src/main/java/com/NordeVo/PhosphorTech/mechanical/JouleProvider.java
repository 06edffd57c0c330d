package com.NordeVo.PhosphorTech.mechanical;

/**
 * Interface for blocks that can supply Joules to the mechanical energy network.
 */
public interface JouleProvider {

    /** Current Joules in the provider's buffer. */
    double getJoulesStored();

    /** Maximum Joule buffer capacity. */
    double getJoulesCapacity();

    /**
     * Current spin speed of the provider.
     */
    double getSpeed();

    /**
     * Extract up to {@code maxExtract} Joules. Returns the amount actually extracted.
     *
     * @param maxExtract  Maximum Joules to remove
     * @param simulate    If true don't actually drain
     */
    double extractJoules(double maxExtract, boolean simulate);
}
