/*
 * Converts between joules and CF at a fixed 100 CF per joule; joulesToCF rounds to the nearest
 * whole CF, so 0.126 J gives 12.6 and then 13 CF.
 */
package com.NordeVo.PhosphorTech;

public final class EnergyUnits {
    private EnergyUnits() {}

    public static final int CF_PER_JOULE = 100;
    public static final double JOULES_PER_CF = 1.0 / CF_PER_JOULE;

    public static long joulesToCF(double joules) {
        return Math.round(joules * CF_PER_JOULE);
    }

    public static double cfToJoules(long cf) {
        return cf * JOULES_PER_CF;
    }
}
