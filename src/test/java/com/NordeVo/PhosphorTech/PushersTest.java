/*
 * Checks that pushing blocks move the free-physics group that carries them. The carry helper puts
 * a block beside a LinearActuator and switches it to physics, and useLine finds the placeholder
 * standing for a carried block so its page can be reached. The engine pushes while enabled, and
 * the thruster gives one push per use until its page sets continuous mode. Ballast sinks faster
 * than a plain stone group, and a balloon rises.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Engine, thruster, ballast and balloon push the actuator that carries them. */
class PushersTest {

    /** Places an actuator carrying the block and switches it to free physics. */
    private static void carry(ServerHarness h, int z, int y, String block) {
        // Each caller passes its own z, so the groups start in separate rows.
        h.run("place 5 " + y + " " + z + " " + block, "place 4 " + y + " " + z + " LinearActuator", "tick 3",
                "use 4 " + y + " " + z, "click la-btn-physics");
    }

    /** "use x y z" on a placeholder standing for the block type, near height y and depth z. */
    static String useLine(String blockTypeId, int y, int z) {
        // Scans x from -20 to 20 around a 3 by 3 window of (y, z). It returns the first matching
        // placeholder, lowest x first, then lowest y, then lowest z.
        for (int x = -20; x <= 20; x++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    ShadowBlockRegistry.Entry e = ShadowBlockRegistry.get(x, y + dy, z + dz);
                    if (e != null && e.blockTypeId().equals(blockTypeId)) return "use " + x + " " + (y + dy) + " " + (z + dz);
                }
            }
        }
        // Fails the calling test here, naming the row searched, instead of sending a broken use
        // line to the server.
        throw new AssertionError("no placeholder of " + blockTypeId + " at y=" + y + " z=" + z);
    }

    @Test
    void engineAndThrusterPushAlongTheirFace() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 20 65 20");
        carry(h, 0, 66, "Engine 1");
        carry(h, 8, 66, "Thruster");
        h.run("tick 40");
        double engineX = h.entityPos("block visual Engine")[0];
        double thrusterX = h.entityPos("block visual Thruster")[0];

        // Enabling the engine from its placeholder's page must report Thrusting YES. It must also
        // move the body more than half a block toward -X within 30 ticks.
        String out = h.run(useLine("Engine", 65, 0), "click en-enabled", "tick 30", "page");
        assertTrue(out.contains("Enabled ON") && out.contains("Thrusting YES"), out);
        assertTrue(h.entityPos("block visual Engine")[0] < engineX - 0.5, "the engine pushed the body");

        h.run(useLine("Thruster", 65, 8), "tick 10");
        double once = h.entityPos("block visual Thruster")[0];
        assertTrue(once < thrusterX - 0.05, "one use, one push: " + thrusterX + " -> " + once);
        h.run("tick 20");
        // A plain use gives one push of at least 0.05 toward -X. The position then holds within
        // 0.2 over 20 ticks.
        assertEquals(once, h.entityPos("block visual Thruster")[0], 0.2, "and no more");
        // Adding Use crouch to the line opens the settings page instead of firing.
        out = h.run(useLine("Thruster", 65, 8) + " Use crouch", "page");
        assertTrue(out.contains("Thruster Settings"), "crouching opens its page: " + out);
        h.run("click th-continuous", "tick 20");
        assertTrue(h.entityPos("block visual Thruster")[0] < once - 0.5, "continuous mode pushes every tick");
        h.run("/adhesiveclean --confirm", "tick 3");
    }

    @Test
    void ballastSinksBalloonLifts() throws Exception {
        ServerHarness h = ServerHarness.get();
        carry(h, 16, 80, "Rock_Stone");
        carry(h, 24, 80, "Ballast");
        carry(h, 32, 80, "Balloon");
        h.run("tick 20");
        double plain = h.entityPos("block visual Rock_Stone")[1];
        assertTrue(h.entityPos("block visual Ballast")[1] < plain - 1, "the ballast sinks faster");
        // All three groups start at y=80 and fall for 20 ticks. Ballast must end more than a block
        // below the plain stone, and the balloon above its start.
        assertTrue(h.entityPos("block visual Balloon")[1] > 80, "the balloon rises");
        h.run("/adhesiveclean --confirm", "tick 3");
    }
}
