package com.NordeVo.PhosphorTech.mechanical;

/**
 * Interface for blocks that can receive Joules.
 *
 * The {@code speedRpm} parameter carries the current gear-network speed.
 */
public interface JouleReceiver {

    /** Current stored joules in this receiver's buffer. */
    double getJoulesStored();

    /** Maximum joule capacity of this receiver's buffer. */
    double getJoulesCapacity();

    /**
     * Submit joules to this receiver.
     *
     * @param joules   Amount to deposit.
     * @param speedRpm Current gear-network RPM.
     * @param dryRun   If true compute accepted amount without side effects.
     * @return Joules actually accepted.
     */
    double receiveJoules(double joules, double speedRpm, boolean dryRun);
}
