package com.NordeVo.PhosphorTech.blocks;

/**
 * Per-position block animation bookkeeping.
 */
public final class BlockAnimator {

    private BlockAnimator() {}

    /**
     * Told that the captured block at {@code (x, y, z)} stands in the world again. No animation in
     * this build keeps state per position, so there is nothing to reset.
     */
    public static void markRestored(int x, int y, int z) {}
}
