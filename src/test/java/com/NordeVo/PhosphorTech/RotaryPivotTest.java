/*
 * Checks the rotary pivot and /adhesiveclean. A powered pivot locked to a face turns its group's
 * visual about that face's axis. When toggled off, it writes the block back turned and removes the
 * visual. Clearing the group and locking an adjacent pivot are reported in chat. The second test
 * shows /adhesiveclean needs --confirm, then clears the capture group of both an actuator and a
 * pivot, read from their registries.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.blocks.RotaryPivotState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pivot turns its group; /adhesiveclean resets actuators and pivots. */
class RotaryPivotTest {

    @Test
    void pivotTurnsItsGroupAndStopsAtTurnedCells() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 20 65 20", "place 0 110 0 Windmill", "place 1 110 0 RotaryPivot", "place 2 110 0 Furniture_Crude_Chest_Small", "tick 3");
        // Clicking rp-btn-2 locks the pivot and reports face 0 and the new group in chat.
        String out = h.run("use 1 110 0", "click rp-btn-2");
        assertTrue(out.contains("[chat] Locked to face 0; group "), out);

        h.run("tick 20");
        double[] before = rotation(h.run("entities"));
        h.run("tick 20");
        // The visual's rotation is read twenty ticks apart, and its second component must have
        // changed.
        assertNotEquals(before[1], rotation(h.run("entities"))[1], "the visual turns about the face's axis");

        out = h.run("click rp-btn-toggle", "tick 60", "block 2 110 0", "entities");
        // The pattern requires a rotation starting with a nonzero digit at the chest's cell. Only
        // one entity may remain, so the visual is gone.
        assertTrue(out.matches("(?s).*Furniture_Crude_Chest_Small at \\[2, 110, 0\\] rotation=[1-9].*"), "the block stands turned: " + out);
        assertTrue(out.contains("\n1 entities"), out);

        assertTrue(h.run("click rp-btn-clear").contains("[chat] Group cleared."));
        // With a second pivot placed above, clicking rp-btn-4 on the first pivot's page is
        // reported as changing the adjacent pivot to face 3.
        assertTrue(h.run("place 1 111 0 RotaryPivot", "tick 3", "use 1 110 0", "click rp-btn-4")
                .contains("[chat] Modified adjacent pivot: locked face 3"));
    }

    @Test
    void adhesiveCleanNeedsConfirmAndDropsEveryGroup() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 10 66 10 Rock_Stone", "place 9 66 10 LinearActuator", "place 10 66 14 Rock_Stone",
                "place 9 66 14 RotaryPivot", "tick 3", "use 9 66 14", "click rp-btn-2");
        // REGISTRY keys are the cell coordinates joined by commas.
        LinearActuatorState la = LinearActuatorState.REGISTRY.get("9,66,10");
        RotaryPivotState pivot = RotaryPivotState.REGISTRY.get("9,66,14");

        assertTrue(h.run("/adhesiveclean").contains("Usage: /adhesiveclean --confirm"));
        assertTrue(la.captureGroupId != null && pivot.captureGroupId != null, "without --confirm nothing is reset");
        String out = h.run("/adhesiveclean --confirm");
        // The pattern accepts any counts, since other tests may have left actuators and pivots in
        // the registries.
        assertTrue(out.matches("(?s).*Reset \\d+ actuator\\(s\\), \\d+ pivot\\(s\\).*"), out);
        assertNull(la.captureGroupId);
        assertNull(pivot.captureGroupId);
    }

    /** The rotation of the first chest visual. */
    private static double[] rotation(String entities) {
        for (String line : entities.split("\n")) {
            int i = line.indexOf("block visual Furniture_Crude_Chest_Small");
            if (i < 0) continue;
            // Takes the three numbers between rot=( and the next ), split on comma and space.
            String[] r = line.substring(line.indexOf("rot=(") + 5, line.indexOf(')', line.indexOf("rot=("))).split(", ");
            return new double[]{Double.parseDouble(r[0]), Double.parseDouble(r[1]), Double.parseDouble(r[2])};
        }
        throw new AssertionError("no chest visual: " + entities);
    }
}
