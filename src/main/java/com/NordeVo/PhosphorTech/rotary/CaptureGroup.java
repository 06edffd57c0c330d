/*
 * Holds an insertion-ordered set of block positions under a string id, copying each incoming
 * Vector3i so later changes to a caller's vector don't alter the stored set. Lookups and removals
 * match on x, y and z values, and the package-private mutators are called by CaptureGroupRegistry,
 * which keeps its position index in step with them.
 */
package com.NordeVo.PhosphorTech.rotary;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3i;

/**
 * Logical grouping of block positions under a shared id.
 */
public final class CaptureGroup {

    private final String id;
    private final Set<Vector3i> positions = new LinkedHashSet<>();

    CaptureGroup(String id, Vector3i initial) {
        this.id = id;
        this.positions.add(new Vector3i(initial));
    }

    public static CaptureGroup create(Vector3i initial) {
        return new CaptureGroup(UUID.randomUUID().toString(), initial);
    }

    public static CaptureGroup createWithId(String id, Set<Vector3i> positions) {
        // The seed position only satisfies the constructor and is cleared on the next line, so an
        // empty input set gives an empty group.
        CaptureGroup g = new CaptureGroup(id, new Vector3i(0, 0, 0));
        g.positions.clear();
        for (Vector3i p : positions) g.positions.add(new Vector3i(p));
        return g;
    }

    public String getId() {
        return id;
    }

    public Set<Vector3i> getPositions() {
        return Collections.unmodifiableSet(positions);
    }

    public boolean contains(Vector3i pos) {
        // A linear scan that compares coordinates, so its cost grows with the size of the group.
        for (Vector3i p : positions) {
            if (p.x == pos.x && p.y == pos.y && p.z == pos.z) return true;
        }
        return false;
    }

    void addRaw(Vector3i pos) {
        positions.add(new Vector3i(pos));
    }

    void removeRaw(Vector3i pos) {
        positions.removeIf(p -> p.x == pos.x && p.y == pos.y && p.z == pos.z);
    }

    void replaceAll(Set<Vector3i> newPositions) {
        positions.clear();
        for (Vector3i p : newPositions) positions.add(new Vector3i(p));
    }

    @Override
    public String toString() {
        // Shows only the first 8 characters of the id, which for a random UUID string is its first
        // hex group.
        return "CaptureGroup[" + id.substring(0, 8) + ", size=" + positions.size() + "]";
    }
}
