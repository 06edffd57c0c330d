package com.NordeVo.PhosphorTech.heat;

/**
 * Implement on any block entity that produces or stores heat.
 *
 * <p>Temperature units: Celsius.
 */
public interface HeatCapable {

    /** Standard ambient temperature in Celsius. */
    double AMBIENT_CELSIUS = 20.0;

    /** @return current temperature in Celsius. */
    double getHeat();

    /** Sets the current temperature. */
    void setHeat(double heat);

    /** @return maximum temperature (Celsius). */
    double getMaxHeat();

    /** Returns {@code true} if this block entity can exchange heat. */
    default boolean canTransferHeat() { return true; }
}
