/*
 * Checks the linear actuator through its block dump and page. Placed beside a block, it locks a
 * face and joins a capture group, and its buttons change stroke distance, face and enabled state.
 * The physics button takes the group out of the world as visuals, which fall and are written back
 * when physics is switched off. A second test checks that a group pushed by an engine falls beside
 * a wall too tall to step onto rather than climbing it.
 */
package com.NordeVo.PhosphorTech;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The actuator locks, its page drives it, and free physics moves the group. */
class LinearActuatorTest {

    @Test
    void locksOpensItsPageAndCarriesItsGroupThroughFreePhysics() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 20 65 20", "place 5 67 0 Rock_Stone", "place 4 67 0 LinearActuator", "tick 3");
        String out = h.run("block 4 67 0");
        assertTrue(out.contains("LockedFace=0") && out.contains("CaptureGroupId="), out);

        out = h.run("use 4 67 0", "page");
        assertTrue(out.contains("Phase Locked") && out.contains("[la-btn-physics: Toggle Physics]"), out);
        // After dist-up and stroke-4, the dump must show StrokeDistance=2 and StrokeFace=2, and
        // the toggle must clear Enabled. The following toggle turns it back on before physics
        // starts.
        out = h.run("click la-btn-dist-up", "click la-btn-stroke-4", "click la-btn-toggle", "block 4 67 0");
        assertTrue(out.contains("StrokeDistance=2") && out.contains("StrokeFace=2") && out.contains("Enabled=false"), out);
        h.run("click la-btn-toggle");

        out = h.run("click la-btn-physics", "tick 3", "block 4 67 0", "entities");
        assertTrue(!out.contains("LinearActuator at [4, 67, 0]") && out.contains("block visual LinearActuator"),
                "the group and the actuator left the world as visuals: " + out);
        h.run("tick 90");
        assertEquals(65.0, h.entityPos("block visual Rock_Stone")[1], 0.1, "the body fell onto the ground");

        // After the group fell two cells, the block at (5, 65, 0) is a placeholder. Using it opens
        // the same page, which reports the used RotaryPlaceholder.
        out = h.run("use 5 65 0", "page");
        assertTrue(out.contains("used RotaryPlaceholder") && out.contains("Free physics ON"), out);
        // Switching physics off writes the blocks back at the landed cells, two lower than placed,
        // and leaves the old actuator cell empty. The visuals are removed, so only one entity
        // stays listed.
        out = h.run("click la-btn-physics", "tick 5", "block 5 65 0", "block 4 65 0", "block 4 67 0", "entities");
        assertTrue(out.contains("Rock_Stone at [5, 65, 0]"), "blocks put back two lower: " + out);
        assertTrue(out.contains("LinearActuator at [4, 65, 0]") && out.contains("Empty at [4, 67, 0]"), out);
        assertTrue(out.contains("\n1 entities"), "visuals are gone: " + out);
    }

    @Test
    void groupPushedIntoAWallTooTallToStepOntoFallsBesideIt() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 5 75 16 Engine 1", "place 4 75 16 LinearActuator");
        for (int y = 65; y <= 80; y++) h.run("place 1 " + y + " 16 Rock_Stone");
        h.run("tick 3", "use 5 75 16", "click en-enabled", "use 4 75 16", "click la-btn-physics", "tick 150");
        double[] p = h.entityPos("block visual LinearActuator");
        assertTrue(p[1] < 66 && p[0] > 1.5, "it did not climb the wall: " + p[0] + ", " + p[1]);
        // Finds the actuator's placeholder near y=65 and switches physics off, so the group is
        // back in the world when the test ends.
        h.run(PushersTest.useLine("LinearActuator", 65, 16), "click la-btn-physics", "tick 5");
    }
}
