/*
 * Holds process-wide lookup tables in concurrent maps: per-block-type interaction handlers, and
 * several tables that map entity refs, animation positions and original positions to block type,
 * original position, rotation or captured block data. The tables are independent, so a caller that
 * adds a block to one must also remove it from that table. Positions are keyed as "x,y,z" strings,
 * so the Vector3i writers and the int readers give matching keys.
 */
package com.NordeVo.PhosphorTech.rotary;

import com.NordeVo.PhosphorTech.interactions.CompatSimpleBlockInteraction;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

public final class ShadowBlockRegistry {
    public record Entry(String blockTypeId, Vector3i originalPos, int rotation) {}

    // entity-indexed lookup
    private static final ConcurrentHashMap<Ref<EntityStore>, Entry> BY_ENTITY = new ConcurrentHashMap<>();
    // anim position-indexed lookup
    private static final ConcurrentHashMap<String, Entry> BY_POS = new ConcurrentHashMap<>();
    // original pos -> entity ref
    private static final ConcurrentHashMap<String, Ref<EntityStore>> BY_ORIG_POS_ENTITY = new ConcurrentHashMap<>();
    // block type -> interaction handler
    private static final ConcurrentHashMap<String, CompatSimpleBlockInteraction> INTERACTORS = new ConcurrentHashMap<>();

    // original block pos -> captured block data
    private static final ConcurrentHashMap<String, BlockGroupCapture.CapturedBlock> BY_ORIGINAL_POS = new ConcurrentHashMap<>();

    private ShadowBlockRegistry() {}

    // Interactor registry
    public static void registerInteractor(String blockTypeId, CompatSimpleBlockInteraction handler) {
        INTERACTORS.put(blockTypeId, handler);
    }

    public static CompatSimpleBlockInteraction getInteractor(String blockTypeId) {
        return INTERACTORS.get(blockTypeId);
    }

    // Entity-based
    public static void putEntity(Ref<EntityStore> ref, String blockTypeId, Vector3i originalPos, int rotation) {
        if (ref == null) return;
        // The original position is copied into a new Vector3i, so a caller that later changes its
        // own vector does not change the stored entry.
        BY_ENTITY.put(ref, new Entry(blockTypeId, new Vector3i(originalPos), rotation));
    }

    public static Entry getByEntity(Ref<EntityStore> ref) {
        // A null ref returns null instead of being used as a ConcurrentHashMap key, which would
        // throw.
        return ref == null ? null : BY_ENTITY.get(ref);
    }

    public static void removeEntity(Ref<EntityStore> ref) {
        if (ref != null) BY_ENTITY.remove(ref);
    }

    public static void putEntityByOrigPos(Vector3i origPos, Ref<EntityStore> ref) {
        // A null ref is ignored because ConcurrentHashMap rejects null values.
        if (ref == null) return;
        BY_ORIG_POS_ENTITY.put(key(origPos), ref);
    }

    public static Ref<EntityStore> getEntityByOrigPos(int x, int y, int z) {
        // Builds the same key format as key(), so (3,-1,7) looks up "3,-1,7".
        return BY_ORIG_POS_ENTITY.get(x + "," + y + "," + z);
    }

    public static void removeEntityByOrigPos(Vector3i origPos) {
        BY_ORIG_POS_ENTITY.remove(key(origPos));
    }

    // Position-based (keyed by anim position)
    public static void put(Vector3i animPos, String blockTypeId, Vector3i originalPos) {
        // Position-keyed entries always store rotation 0, and only entity-keyed entries carry a
        // real rotation.
        BY_POS.put(key(animPos), new Entry(blockTypeId, new Vector3i(originalPos), 0));
    }

    public static Entry get(int x, int y, int z) {
        return BY_POS.get(x + "," + y + "," + z);
    }

    public static void remove(Vector3i animPos) {
        BY_POS.remove(key(animPos));
    }

    // Original-pos-based captured block
    public static void putCaptured(Vector3i originalPos, BlockGroupCapture.CapturedBlock captured) {
        BY_ORIGINAL_POS.put(key(originalPos), captured);
    }

    public static void removeCaptured(Vector3i originalPos) {
        BY_ORIGINAL_POS.remove(key(originalPos));
    }

    public static BlockGroupCapture.CapturedBlock getCaptured(int x, int y, int z) {
        return BY_ORIGINAL_POS.get(x + "," + y + "," + z);
    }

    private static String key(Vector3i v) {
        return v.x + "," + v.y + "," + v.z;
    }

    /** Diagnostic: list current keys (truncated). */
    public static String dumpKeys(int max) {
        StringBuilder sb = new StringBuilder("[");
        int n = 0;
        for (String k : BY_POS.keySet()) {
            // With max=2 and keys a, b, c the result is "[a, b, ...]", and with max=0 it is
            // "[...]". Only animation-position keys are listed, in no fixed order.
            if (n >= max) { sb.append(n > 0 ? ", ..." : "..."); break; }
            if (n++ > 0) sb.append(", ");
            sb.append(k);
        }
        return sb.append(']').toString();
    }
}
