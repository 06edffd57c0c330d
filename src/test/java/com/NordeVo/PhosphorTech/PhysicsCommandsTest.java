/*
 * Runs the physics commands end to end. A 3 by 3 by 3 rigid cube falls and settles on the stone
 * ground, and /spawnphysicsblocks adds one independent cluster. /entityclean refuses to act
 * without --confirm, then removes both kinds of cluster. After stop, no live thread has a name
 * starting with phosphortech-.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.physics.FreePhysicsCluster;
import com.NordeVo.PhosphorTech.physics.IndependentPhysicsCluster;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The physics-cluster commands and server stop. */
class PhysicsCommandsTest {

    @Test
    void clustersFallRestAndAreCleanedThenStopEndsTheWorkers() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 30 65 30");

        String out = h.run("/spawnphysicscube 3");
        assertTrue(out.contains("Spawning 27 blocks (3³) as cluster #"), out);
        h.run("tick 10");
        // The cube is sampled after 10 ticks, after 130, and after 15 more. It must have dropped
        // more than a block, then moved less than 0.01 while resting at or above y=65.
        double start = h.entityPos("block visual Rock_Stone")[1];
        h.run("tick 120");
        double rested = h.entityPos("block visual Rock_Stone")[1];
        h.run("tick 15");
        assertTrue(rested < start - 1, "the cube falls: " + start + " -> " + rested);
        assertEquals(rested, h.entityPos("block visual Rock_Stone")[1], 0.01, "and rests on the ground");
        assertTrue(rested >= 65 - 0.01, "above the stone ground: " + rested);

        h.run("/spawnphysicsblocks 3 false", "tick 90");
        assertEquals(1, IndependentPhysicsCluster.ACTIVE.size());

        assertTrue(h.run("/entityclean").contains("Usage: /entityclean --confirm"));
        // The usage message alone is not enough, so the check confirms the rigid cluster is still
        // in ACTIVE.
        assertEquals(1, FreePhysicsCluster.ACTIVE.size(), "without --confirm nothing is removed");
        out = h.run("/entityclean --confirm", "tick 2", "entities");
        assertTrue(out.contains("Cleaned 1 rigid cluster(s) and 1 independent cluster(s)."), out);
        assertTrue(out.contains("\n1 entities"), "only the player is left: " + out);

        h.run("stop");
        // Half a second lets the worker threads end after stop before all live threads are
        // scanned.
        Thread.sleep(500);
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("phosphortech-")), "worker threads end");
    }
}
