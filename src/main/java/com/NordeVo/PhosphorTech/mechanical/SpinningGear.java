package com.NordeVo.PhosphorTech.mechanical;

/**
 * Interface for mechanical blocks that visually spin.
 *
 * <ul>
 *   <li>{@code receiveSpinSignal(targetRpm)} — supply the target RPM directly.
 *   <li>{@code stopSpin()} — cancel any running spin animation.
 *   <li>{@code getSpinDirection()} — +1 or -1.
 *   <li>{@code resetAnimation()} — reset the spin animation.
 * </ul>
 */
public interface SpinningGear {

    /** Spin API — targetRpm is raw RPM. */
    void receiveSpinSignal(double targetRpm);

    /** Overload — direction argument is ignored. */
    default void receiveSpinSignal(double targetRpm, int spinDirection) {
        // Passes only the RPM to the one-argument form, so implementations override that and the
        // direction value never reaches them.
        receiveSpinSignal(targetRpm);
    }

    /** Returns the rotation direction for the last-applied spin: +1 or -1. */
    default int getSpinDirection() { return 1; }

    /** Cancel any transient spin animation. Default no-op. */
    default void stopSpin() {}

    /** Reset the spin animation. Default no-op. */
    default void resetAnimation() {}

}
