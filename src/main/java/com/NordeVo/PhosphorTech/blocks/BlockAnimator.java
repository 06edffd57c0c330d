package com.NordeVo.PhosphorTech.blocks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-position block animation bookkeeping.
 */
public final class BlockAnimator {

    private BlockAnimator() {}

    /** Keys ("x,y,z") of the positions whose captured block has been put back in the world. */
    private static final Set<String> RESTORED = ConcurrentHashMap.newKeySet();

    /** Marks {@code (x, y, z)} as restored: its captured block stands in the world again. */
    public static void markRestored(int x, int y, int z) {
        RESTORED.add(x + "," + y + "," + z);
    }
}
