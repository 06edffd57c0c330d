package com.NordeVo.PhosphorTech.mechanical;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Static registry of the mechanical nodes, keyed by position ("x,y,z"). Registered nodes that
 * touch face to face are connected: a provider's joules and speed travel through them to every
 * {@link JouleReceiver} and {@link SpinningGear} reached.
 */
public final class GearNetwork {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private GearNetwork() {}

    /** 6-face neighbor offsets (+x, -x, +y, -y, +z, -z). */
    private static final int[][] FACE_OFFSETS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /** posKey → registered node. */
    private static final ConcurrentHashMap<String, Object> NODES = new ConcurrentHashMap<>();

    /** posKey → world, for nodes registered with a world, whose chunk is kept loaded. */
    private static final ConcurrentHashMap<String, World> NODE_WORLDS = new ConcurrentHashMap<>();

    /**
     * Registers {@code node} at {@code pos}. BlockGroupCapture hands every component of a restored
     * block to this method, so objects that are no mechanical node are ignored. Registering the
     * same node again changes nothing; another node replaces the one at that position.
     */
    public static void register(Vector3i pos, Object node) {
        if (!isNode(node)) return;
        NODES.put(VectorCompat.posKey(pos), node);
    }

    /**
     * Same as {@link #register(Vector3i, Object)}, and also keeps the node's chunk loaded through
     * {@link GearNetworkChunkLoader} until the node is removed.
     */
    public static void register(Vector3i pos, Object node, World world) {
        if (!isNode(node)) return;
        String key = VectorCompat.posKey(pos);
        NODES.put(key, node);
        if (world == null) return;
        NODE_WORLDS.put(key, world);
        // The loader tracks positions in a set, so registering twice needs only one removal.
        GearNetworkChunkLoader.onNodeRegistered(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z), key);
    }

    /**
     * Removes the node at {@code pos} only while that position still maps to {@code node}, so a
     * newer node at the same position is not evicted. A chunk kept loaded for it is released.
     */
    public static void unregisterExact(Vector3i pos, Object node) {
        String key = VectorCompat.posKey(pos);
        if (!NODES.remove(key, node)) return;
        World world = NODE_WORLDS.remove(key);
        if (world != null) {
            GearNetworkChunkLoader.onNodeRemoved(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z), key);
        }
    }

    /**
     * Hands up to {@code joules} from {@code provider}, at the provider's speed, to the
     * {@link JouleReceiver}s reachable from {@code pos} through face-adjacent registered nodes,
     * nearest first, and sends that speed to every {@link SpinningGear} reached. Only the joules
     * the receivers accept are extracted from the provider; the rest stay in its buffer. The node
     * at {@code pos} itself is the source and receives nothing. {@code world} is not needed, since
     * the nodes are found by position.
     */
    public static void pushFromProvider(Vector3i pos, JouleProvider provider, double joules, World world) {
        // A provider holding less than offered hands out only what it holds.
        double available = Math.min(joules, provider.extractJoules(joules, true));
        double speed = provider.getSpeed();
        double delivered = 0.0;

        Set<String> visited = new HashSet<>();
        visited.add(VectorCompat.posKey(pos));
        ArrayDeque<Vector3i> queue = new ArrayDeque<>();
        queue.add(pos);
        // Breadth-first, so nearer receivers fill up first.
        while (!queue.isEmpty()) {
            Vector3i p = queue.poll();
            for (int[] o : FACE_OFFSETS) {
                Vector3i n = new Vector3i(p.x + o[0], p.y + o[1], p.z + o[2]);
                String key = VectorCompat.posKey(n);
                if (!visited.add(key)) continue;
                Object node = NODES.get(key);
                // Only registered nodes carry the network on.
                if (node == null) continue;
                queue.add(n);
                if (node instanceof JouleReceiver r && delivered < available) {
                    delivered += r.receiveJoules(available - delivered, speed, false);
                }
                if (node instanceof SpinningGear g) g.receiveSpinSignal(speed);
            }
        }

        if (delivered > 0) provider.extractJoules(delivered, false);
    }

    /** True for any object that takes part in the gear / shaft network. */
    private static boolean isNode(Object o) {
        return o instanceof MechanicalCapable || o instanceof JouleProvider || o instanceof JouleReceiver
            || o instanceof SpinningGear || o instanceof GearConnectable || o instanceof ShaftConnectable
            || o instanceof GearBlocker;
    }
}
