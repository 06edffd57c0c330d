// Stand-in for the game server's fluid asset.
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

public class Fluid {
    private static final IndexedLookupTableAssetMap<String, Fluid> ASSETS = new IndexedLookupTableAssetMap<>();

    public static final Fluid EMPTY = register(new Fluid("Empty", 0));

    private final String id;
    private final int maxFluidLevel;

    public Fluid(String id, int maxFluidLevel) { this.id = id; this.maxFluidLevel = maxFluidLevel; }

    public static Fluid register(Fluid f) { ASSETS.put(f.id, f); return f; }

    public static IndexedLookupTableAssetMap<String, Fluid> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public int getMaxFluidLevel() { return maxFluidLevel; }
}
