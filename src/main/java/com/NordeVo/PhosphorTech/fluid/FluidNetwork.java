package com.NordeVo.PhosphorTech.fluid;

import com.NordeVo.PhosphorTech.compat.VectorCompat;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Registry of the fluid-capable block entities, keyed by position.
 */
public final class FluidNetwork {

    private FluidNetwork() {}

    private static final ConcurrentHashMap<String, FluidCapable> NODES = new ConcurrentHashMap<>();

    /** Registers {@code node} at {@code pos}, replacing whatever was there. */
    public static void register(Vector3i pos, FluidCapable node) {
        NODES.put(VectorCompat.posKey(pos), node);
    }

    /** Removes the node at {@code pos} only while that position still maps to {@code node}. */
    public static void unregisterExact(Vector3i pos, Object node) {
        NODES.remove(VectorCompat.posKey(pos), node);
    }
}
