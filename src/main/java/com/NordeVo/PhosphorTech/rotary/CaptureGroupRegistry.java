/*
 * Keeps every live capture group in GROUPS by id and a reverse index in POS_INDEX from position
 * key to group id, so finding the group that owns a block takes one lookup. Each mutator first
 * resolves the target group, then updates the index and that group's own position set together.
 * Position keys come from VectorCompat.posKey.
 */
package com.NordeVo.PhosphorTech.rotary;

import com.NordeVo.PhosphorTech.compat.VectorCompat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Registry for capture groups and position-to-group indexing.
 */
public final class CaptureGroupRegistry {

    private CaptureGroupRegistry() {}

    private static final ConcurrentHashMap<String, CaptureGroup> GROUPS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> POS_INDEX = new ConcurrentHashMap<>();

    public static CaptureGroup getAt(Vector3i pos) {
        String id = POS_INDEX.get(VectorCompat.posKey(pos));
        return id != null ? GROUPS.get(id) : null;
    }

    public static CaptureGroup get(String groupId) {
        return GROUPS.get(groupId);
    }

    public static CaptureGroup create(Vector3i initial) {
        CaptureGroup g = CaptureGroup.create(initial);
        GROUPS.put(g.getId(), g);
        POS_INDEX.put(VectorCompat.posKey(initial), g.getId());
        return g;
    }

    /**
     * Returns the already-registered group if the id exists, including when another thread inserts
     * it between the get and the putIfAbsent. Only a newly won group has its positions indexed.
     */
    public static CaptureGroup createWithId(String id, Set<Vector3i> positions) {
        CaptureGroup existing = GROUPS.get(id);
        if (existing != null) return existing;
        CaptureGroup g = CaptureGroup.createWithId(id, positions);
        existing = GROUPS.putIfAbsent(id, g);
        if (existing != null) return existing;
        for (Vector3i p : positions) POS_INDEX.put(VectorCompat.posKey(p), id);
        return g;
    }

    public static boolean addBlock(String groupId, Vector3i pos) {
        CaptureGroup g = GROUPS.get(groupId);
        if (g == null) return false;
        String key = VectorCompat.posKey(pos);
        // putIfAbsent claims the position atomically. If any group, this one included, already
        // owns it, nothing changes and the method returns false.
        if (POS_INDEX.putIfAbsent(key, groupId) != null) return false;
        g.addRaw(pos);
        return true;
    }

    public static boolean addOrReplaceBlock(String groupId, Vector3i pos) {
        CaptureGroup g = GROUPS.get(groupId);
        if (g == null) return false;
        String key = VectorCompat.posKey(pos);
        String prev = POS_INDEX.put(key, groupId);
        // Returns false when the position was already in this group. Otherwise the position is
        // moved out of its previous owner, if there was one.
        if (prev != null && prev.equals(groupId)) return false;
        if (prev != null) {
            CaptureGroup old = GROUPS.get(prev);
            if (old != null) old.removeRaw(pos);
        }
        g.addRaw(pos);
        return true;
    }

    public static void removeBlock(String groupId, Vector3i pos) {
        CaptureGroup g = GROUPS.get(groupId);
        if (g == null) return;
        g.removeRaw(pos);
        // The two-argument remove drops the index entry only while it still names this group, so a
        // position since claimed by another group keeps its mapping.
        POS_INDEX.remove(VectorCompat.posKey(pos), groupId);
    }

    public static void updatePositions(String groupId, Set<Vector3i> oldPositions, Set<Vector3i> newPositions) {
        CaptureGroup g = GROUPS.get(groupId);
        if (g == null) return;
        // Removals run before puts, so positions present in both sets stay indexed. The
        // conditional removal leaves entries owned by other groups alone.
        for (Vector3i p : oldPositions) POS_INDEX.remove(VectorCompat.posKey(p), groupId);
        for (Vector3i p : newPositions) POS_INDEX.put(VectorCompat.posKey(p), groupId);
        g.replaceAll(newPositions);
    }

    public static void remove(String groupId) {
        CaptureGroup g = GROUPS.remove(groupId);
        if (g == null) return;
        for (Vector3i p : g.getPositions()) POS_INDEX.remove(VectorCompat.posKey(p), groupId);
    }

    public static int removeAll() {
        int count = GROUPS.size();
        GROUPS.clear();
        POS_INDEX.clear();
        return count;
    }

    public static void merge(String keepGroupId, String sourceGroupId) {
        if (keepGroupId == null || sourceGroupId == null || keepGroupId.equals(sourceGroupId)) return;
        CaptureGroup keep = GROUPS.get(keepGroupId);
        if (keep == null) return;
        // The source is removed only after the keep group is confirmed to exist, so a missing keep
        // group leaves the source registered.
        CaptureGroup source = GROUPS.remove(sourceGroupId);
        if (source == null) return;
        for (Vector3i p : source.getPositions()) {
            POS_INDEX.put(VectorCompat.posKey(p), keepGroupId);
            keep.addRaw(p);
        }
    }
}
