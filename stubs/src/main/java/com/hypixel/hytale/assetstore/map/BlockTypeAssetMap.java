// Stand-in for the game server's block type asset map.
package com.hypixel.hytale.assetstore.map;

public class BlockTypeAssetMap<K, V> extends IndexedLookupTableAssetMap<K, V> {}
