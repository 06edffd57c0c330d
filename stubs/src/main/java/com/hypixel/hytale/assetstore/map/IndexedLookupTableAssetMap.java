// Stand-in for the game server's asset store: assets by id and by index (index 0 first).
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedLookupTableAssetMap<K, V> {
    private final List<V> byIndex = new ArrayList<>();
    private final Map<K, Integer> indexOf = new HashMap<>();

    /** Adds or replaces the asset under the key and returns its index. */
    public synchronized int put(K key, V asset) {
        Integer i = indexOf.get(key);
        if (i != null) { byIndex.set(i, asset); return i; }
        byIndex.add(asset);
        indexOf.put(key, byIndex.size() - 1);
        return byIndex.size() - 1;
    }

    /** The index of the key, or Integer.MIN_VALUE for an unknown key. */
    public int getIndex(K key) { Integer i = indexOf.get(key); return i == null ? Integer.MIN_VALUE : i; }

    public V getAsset(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public V getAsset(K key) { Integer i = indexOf.get(key); return i == null ? null : byIndex.get(i); }

    public List<V> values() { return List.copyOf(byIndex); }
}
