// Stand-in for the game server's drop lists; the stand-in defines none.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;
import java.util.function.DoubleSupplier;

public class ItemDropList {
    private static final IndexedLookupTableAssetMap<String, ItemDropList> ASSETS = new IndexedLookupTableAssetMap<>();

    private final List<ItemDrop> drops;

    public ItemDropList(List<ItemDrop> drops) { this.drops = drops; }

    public static IndexedLookupTableAssetMap<String, ItemDropList> getAssetMap() { return ASSETS; }

    public Container getContainer() { return new Container(); }

    public class Container {
        public void populateDrops(List<ItemDrop> out, DoubleSupplier random, String gatherType) { out.addAll(drops); }
    }
}
