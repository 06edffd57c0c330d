/*
 * Drives the shared harness through console lines to check the rigid cube from /spawnphysicscube.
 * It falls past a tall wall to the ground, rises when a resting cube gets an upward velocity
 * boost, and stops before a thin wall when boosted fast along +X. Each test reads the cube's
 * position from the first Rock_Stone visual in the entity listing. Each runs /entityclean
 * --confirm before it asserts, so a failing check still leaves no cube behind.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.physics.FreePhysicsCluster;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rigid cube of /spawnphysicscube against walls and pushes. */
class FreePhysicsClusterTest {

    @Test
    void cubeBesideAWallFallsToTheGround() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 30 65 30");
        // The wall is two cells wide, from y=65 to 76, next to the teleport point. A cube caught
        // on it would sit far above 67, so the check tells ground from wall.
        for (int y = 65; y <= 76; y++) h.run("place 31 " + y + " 29 Rock_Stone", "place 31 " + y + " 30 Rock_Stone");
        h.run("/spawnphysicscube 2", "tick 180");
        double y = h.entityPos("block visual Rock_Stone")[1];
        h.run("/entityclean --confirm", "tick 2");
        assertTrue(y < 67, "the cube rests on the ground, not on the wall: " + y);
    }

    @Test
    void restingCubeCanBeLifted() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp -30 65 30", "/spawnphysicscube 2", "tp -36 65 30", "tick 150");
        double rested = h.entityPos("block visual Rock_Stone")[1];
        // Takes the first cluster in ACTIVE, the map of live rigid clusters. It only works while
        // this cube is the sole live cluster, which the cleanup at the end of each test keeps
        // true.
        FreePhysicsCluster.ACTIVE.values().iterator().next().enqueueVelocityBoost(0, 0.5, 0);
        h.run("tick 5");
        double lifted = h.entityPos("block visual Rock_Stone")[1];
        h.run("/entityclean --confirm", "tick 2");
        assertTrue(lifted > rested + 0.5, "the cube rises: " + rested + " -> " + lifted);
    }

    @Test
    void fastCubeStopsAtAThinWall() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 30 65 -30", "/spawnphysicscube 2", "tp 30 65 -36", "tick 150");
        for (int y = 65; y <= 68; y++)
            for (int z = -32; z <= -28; z++) h.run("place 32 " + y + " " + z + " Rock_Stone");
        // A boost of 2.5 along +X is given after the cube has rested for 150 ticks, so only the
        // push moves it toward the wall at x=32.
        FreePhysicsCluster.ACTIVE.values().iterator().next().enqueueVelocityBoost(2.5, 0, 0);
        h.run("tick 30");
        double x = h.entityPos("block visual Rock_Stone")[0];
        h.run("/entityclean --confirm", "tick 2");
        // The visual's x must stay below the wall's cell, so 30 ticks at that speed did not carry
        // the cube through the one-cell wall.
        assertTrue(x < 32, "the cube stays before the wall at x=32: " + x);
    }
}
