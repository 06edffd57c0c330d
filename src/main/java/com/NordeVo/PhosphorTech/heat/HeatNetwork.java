package com.NordeVo.PhosphorTech.heat;

import com.NordeVo.PhosphorTech.compat.VectorCompat;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Registry of the heat-capable block entities, keyed by position.
 */
public final class HeatNetwork {

    private HeatNetwork() {}

    private static final ConcurrentHashMap<String, HeatCapable> NODES = new ConcurrentHashMap<>();

    /** Registers {@code node} at {@code pos}, replacing whatever was there. */
    public static void register(Vector3i pos, HeatCapable node) {
        NODES.put(VectorCompat.posKey(pos), node);
    }
}
