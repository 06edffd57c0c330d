package com.NordeVo.PhosphorTech.energy;

import com.NordeVo.PhosphorTech.compat.VectorCompat;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Registry of the CF (crystalline flux) block entities, keyed by position.
 */
public final class CrystallineFluxNetwork {

    private CrystallineFluxNetwork() {}

    private static final ConcurrentHashMap<String, Object> NODES = new ConcurrentHashMap<>();

    /**
     * Registers {@code node} at {@code pos}, replacing whatever was there. BlockGroupCapture hands
     * every component of a restored block to this method, so objects that are no CF provider,
     * receiver or connectable are ignored.
     */
    public static void register(Vector3i pos, Object node) {
        if (!(node instanceof CrystallineFluxProvider || node instanceof CrystallineFluxReceiver
                || node instanceof CrystallineFluxConnectable)) return;
        NODES.put(VectorCompat.posKey(pos), node);
    }
}
