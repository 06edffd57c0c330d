package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.physics.IndependentPhysicsCluster;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Independent blocks, as /spawnphysicsblocks makes them, with the upper block listed first. */
class IndependentBlocksTest {

    /** The worker can take two steps between two render ticks; here the test takes them itself. */
    @Test
    void eachBlockOfAFallingStackKeepsItsPlaceholder() throws Exception {
        ServerHarness h = ServerHarness.get();
        double[] zero = new double[2];
        IndependentPhysicsCluster c = new IndependentPhysicsCluster(h.server.getWorld(), "Rock_Stone", 2,
                new double[]{3, 3}, new double[]{70.5, 69.5}, new double[]{3, 3}, zero, zero, zero, false);
        for (int i = 0; i < 60; i++) { c.stepPhysics(); c.stepPhysics(); c.tick(1 / 30f); }
        assertEquals(65, c.getBlockGridY(1), "the lower block rests on the ground");
        assertEquals(66, c.getBlockGridY(0), "the upper block rests on it");
        for (int y = 65; y <= 66; y++) {
            String out = h.run("block 3 " + y + " 3");
            assertTrue(out.contains("RotaryPivotPlaceholder"), out);
        }
        assertEquals(2, IndependentPhysicsCluster.COLLISION_REGISTRY.size());
    }
}
