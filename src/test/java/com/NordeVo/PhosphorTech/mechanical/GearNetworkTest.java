/*
 * Checks GearNetwork's static node registry and the chunk loader's heartbeat, using Buffer as a
 * test node that is a provider, a receiver and a spinning gear at once. The first test fills a row
 * of nodes from one provider and reads back what each node holds. The second checks that
 * unregisterExact removes only the object it names. The third checks that a heartbeat pins a chunk
 * of a world with a node. The registry is shared by every test, so the two tests place their nodes
 * at different heights (200 and 210), keeping them apart.
 */
package com.NordeVo.PhosphorTech.mechanical;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules the windmill's power rests on: what the network reaches, and what stays behind. */
class GearNetworkTest {

    /**
     * Extract clamps to what is stored and receive clamps to the free room (capacity - stored).
     * When simulate or dryRun is set, the amount is worked out but stored is left unchanged. The
     * speed is fixed at 2.0, which is the spin the first test expects the reached nodes to get.
     */
    static final class Buffer implements JouleProvider, JouleReceiver, SpinningGear {
        double stored;
        final double capacity;
        /**
         * Stays 0.0 until receiveSpinSignal is called, so a zero spin shows that the network never
         * reached this node.
         */
        double spin;

        Buffer(double stored, double capacity) { this.stored = stored; this.capacity = capacity; }

        @Override public double getJoulesStored() { return stored; }
        @Override public double getJoulesCapacity() { return capacity; }
        @Override public double getSpeed() { return 2.0; }
        @Override public double extractJoules(double max, boolean simulate) {
            double e = Math.min(max, stored);
            if (!simulate) stored -= e;
            return e;
        }
        @Override public double receiveJoules(double joules, double speed, boolean dryRun) {
            // Example: receiving 10 into Buffer(0, 4) accepts min(10, 4 - 0) = 4.
            double a = Math.min(joules, capacity - stored);
            if (!dryRun) stored += a;
            return a;
        }
        @Override public void receiveSpinSignal(double rpm) { spin = rpm; }
    }

    @Test
    void joulesFlowThroughTouchingNodesNearestFirstAndTheRestStays() {
        // The provider holds 10, and near and far each take their full capacity of 4. That leaves
        // 10 - 4 - 4 = 2 with the provider. cutOff sits beyond the non-node at x = 3, so it gets
        // nothing.
        Buffer provider = new Buffer(10, 10);
        Buffer near = new Buffer(0, 4);
        Buffer far = new Buffer(0, 4);
        Buffer cutOff = new Buffer(0, 4);
        GearNetwork.register(new Vector3i(0, 200, 0), provider);
        GearNetwork.register(new Vector3i(1, 200, 0), near);
        GearNetwork.register(new Vector3i(2, 200, 0), far);
        // A non-node at the gap does not bridge it.
        GearNetwork.register(new Vector3i(3, 200, 0), "not a node");
        GearNetwork.register(new Vector3i(4, 200, 0), cutOff);

        GearNetwork.pushFromProvider(new Vector3i(0, 200, 0), provider, 10, null);
        assertEquals(4, near.stored);
        assertEquals(4, far.stored);
        assertEquals(0, cutOff.stored);
        assertEquals(2, provider.stored, "what nobody took stays with the provider");
        // far gets the spin 2.0 even though it is two steps from the provider, while cutOff keeps
        // 0.0: the gap stops spin as well as joules.
        assertEquals(2.0, far.spin);
        assertEquals(0.0, cutOff.spin);
    }

    @Test
    void unregisterExactKeepsANewerNode() {
        Buffer provider = new Buffer(5, 5);
        Buffer old = new Buffer(0, 5);
        Buffer newer = new Buffer(0, 5);
        GearNetwork.register(new Vector3i(0, 210, 0), provider);
        GearNetwork.register(new Vector3i(1, 210, 0), old);
        // This registers a second node at the same position as old, and unregisterExact must then
        // leave it in place.
        GearNetwork.register(new Vector3i(1, 210, 0), newer);
        GearNetwork.unregisterExact(new Vector3i(1, 210, 0), old);

        GearNetwork.pushFromProvider(new Vector3i(0, 210, 0), provider, 5, null);
        assertEquals(5, newer.stored);
        GearNetwork.unregisterExact(new Vector3i(1, 210, 0), newer);
        // The first push moved all 5 joules into newer and left the provider empty, so it is
        // refilled before checking that the now-empty position takes nothing.
        provider.stored = 5;
        GearNetwork.pushFromProvider(new Vector3i(0, 210, 0), provider, 5, null);
        assertEquals(5, provider.stored, "nothing is left to take it");
    }

    @Test
    void everyWorldsHeartbeatPinsItsChunks() throws Exception {
        World first = new World("first");
        World second = new World("second");
        long idx = ChunkUtil.indexChunk(40, 40);
        GearNetworkChunkLoader.onNodeRegistered(second, idx, "640,70,640");
        // The chunk is fetched after its node was registered.
        WorldChunk chunk = second.getChunk(idx);
        // Both worlds beat every tick; the second world's chunk, loaded after its node, is pinned.
        for (long end = System.nanoTime() + 2_000_000_000L; chunk.getKeepLoaded() == 0 && System.nanoTime() < end; Thread.sleep(5)) {
            GearNetworkChunkLoader.heartbeatTick(first);
            GearNetworkChunkLoader.heartbeatTick(second);
        }
        // The loop above ticks both worlds every 5 ms for at most 2 s of wall time. If the chunk
        // is never pinned, this fails with 0 instead of hanging.
        assertEquals(1, chunk.getKeepLoaded());
    }
}
