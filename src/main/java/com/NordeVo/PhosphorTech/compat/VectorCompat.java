package com.NordeVo.PhosphorTech.compat;

import org.joml.Vector3i;

/**
 * Vector helpers shared by the registries.
 */
public final class VectorCompat {

    private VectorCompat() {}

    /**
     * Registry key of a block position, exactly {@code "x,y,z"}. Other files build and parse the
     * same form by hand, so it must not change.
     */
    public static String posKey(Vector3i pos) {
        return pos.x + "," + pos.y + "," + pos.z;
    }
}
