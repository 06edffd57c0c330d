/*
 * Checks power flow. Windmills store joules only above y=100, and the windmill page tracks the
 * stored amount while it is watched. A powered actuator lays a chain from its slot-0 stack on a
 * stroke and takes it back when the stroke ends. A powered bore breaks the stone beside it into an
 * item drop.
 */
package com.NordeVo.PhosphorTech;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The windmill powers the actuator's stroke and the bore. */
class PowerTest {

    @Test
    void windmillMakesJoulesOnlyAboveHundredAndItsPageShowsThem() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 2 110 0 Windmill", "place 2 100 0 Windmill", "tick 30");
        // The windmill at y=100 stays at 0.0 J.
        assertTrue(h.run("block 2 100 0").contains("JoulesStored=0.0}"), "none at y=100");
        // The windmill at y=110 has 6.0 J after 60 ticks and 9.0 J after 90, so 3 J per 30 ticks.
        assertTrue(h.run("use 2 110 0", "tick 30", "page").contains("Stored 6.0 J Capacity 16.0 J Speed 1.0"));
        assertTrue(h.run("tick 30", "page").contains("Stored 9.0 J"), "the watched page follows");
    }

    @Test
    void strokeLaysChainsTakesThemUpAndTheBoreBreaksStone() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 20 65 20", "place 0 120 0 Windmill", "place 1 120 0 LinearActuator", "place 2 120 0 Rock_Stone", "tick 60");
        String out = h.run("block 1 120 0", "block 2 120 0");
        // Sixty ticks without chains leave the actuator in Phase=1 and the stone unmoved.
        assertTrue(out.contains("Phase=1") && out.contains("Rock_Stone at [2, 120, 0]"), "without chains it waits: " + out);

        h.run("put 1 120 0 0 Deco_Iron_Chain_Small 10", "tick 20");
        out = h.run("block 2 120 0", "block 1 120 0");
        // Quantity falling from 10 to 9 means one chain left the stack and now fills (2, 120, 0).
        assertTrue(out.contains("Deco_Iron_Chain_Small at [2, 120, 0]") && out.contains("Quantity=9"), "a chain is laid: " + out);
        // Switched off, it finishes the stroke and starts no other.
        h.run("use 1 120 0", "click la-btn-toggle", "tick 180");
        out = h.run("block 2 120 0", "block 3 120 0", "block 1 120 0");
        assertTrue(out.contains("Rock_Stone at [2, 120, 0]") && out.contains("Empty at [3, 120, 0]")
                && out.contains("Phase=1") && out.contains("Quantity=10"), "the block is back and the chain taken up: " + out);

        h.run("place 0 130 0 Windmill", "place 1 130 0 Bore 1", "place 2 130 0 Rock_Stone", "tick 200");
        out = h.run("block 2 130 0", "entities");
        // After 200 ticks the bore's neighbour cell is empty and one Rock_Stone drop is listed.
        assertTrue(out.contains("Empty at [2, 130, 0]") && out.contains("item drop Rock_Stone x1"), out);
    }
}
