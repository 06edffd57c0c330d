package com.NordeVo.PhosphorTech.fluid;

import org.joml.Vector3i;

/**
 * Mod-side fluid contract.
 */
public interface FluidCapable {

    boolean canAcceptFluid(FluidType type);

    /**
     * Direction-aware variant of {@link #canAcceptFluid(FluidType)}: {@code fromPos} is the
     * position the fluid is coming FROM. Defaults to the direction-blind check.
     */
    default boolean canAcceptFluidFrom(FluidType type, Vector3i fromPos) {
        // Ignores fromPos; override to refuse fluid arriving from particular sides.
        return canAcceptFluid(type);
    }

    /**
     * @return amount actually accepted
     */
    int acceptFluid(FluidType type, int amountMb, boolean simulate);

    /**
     * Checks by type only; the amount available is settled by extractFluid.
     */
    boolean canProvideFluid(FluidType type);

    /**
     * Direction-aware variant of {@link #canProvideFluid(FluidType)}: {@code toPos} is the
     * position the fluid is being pulled TO. Defaults to the direction-blind check.
     */
    default boolean canProvideFluidTo(FluidType type, Vector3i toPos) {
        // Ignores toPos; override to restrict which sides may pull fluid out.
        return canProvideFluid(type);
    }

    /**
     * @return amount actually extracted
     */
    int extractFluid(FluidType type, int maxMb, boolean simulate);
}
