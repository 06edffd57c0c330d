package com.NordeVo.PhosphorTech;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 11 and 14: the capture crate, and a chest and a furnace inside a moving group. */
class MovingGroupBlocksTest {

    @Test
    void chestAndFurnaceOpenWhileTheirGroupMoves() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 20 65 20", "place 5 70 0 Furniture_Crude_Chest_Small", "place 4 70 0 LinearActuator",
                "place 5 70 8 Bench_Furnace", "place 4 70 8 LinearActuator", "tick 3",
                "put 5 70 0 2 Ingredient_Charcoal 5", "put 5 70 8 1 Ingredient_Charcoal 3",
                "use 4 70 0", "click la-btn-physics", "use 4 70 8", "click la-btn-physics", "tick 10");

        String out = h.run(PushersTest.useLine("Furniture_Crude_Chest_Small", 69, 0));
        assertTrue(out.contains("[window] opened Bench: Furniture_Crude_Chest_Small") && out.contains("2: Ingredient_Charcoal x5"), out);
        out = h.run(PushersTest.useLine("Bench_Furnace", 69, 8));
        assertTrue(out.contains("[window] opened Bench: Bench_Furnace") && out.contains("1: Ingredient_Charcoal x3"), out);
        assertTrue(h.run("tick 20", "page").contains("[window] Bench_Furnace"), "the window stays open while it moves");
    }

    @Test
    void crateCapturesTheNearestStructureAndPlacesItBack() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 5 70 16 Rock_Stone", "place 4 70 16 LinearActuator", "place 10 65 16 CaptureCrate", "tick 3",
                "use 4 70 16", "click la-btn-physics", "tick 5");
        String out = h.run("use 10 65 16", "tick 5", "block 4 70 16", "block 10 65 16");
        assertTrue(out.contains("LinearActuator at [4, 70, 16]") && out.contains("FreePhysics=false"), "it left physics: " + out);

        h.run("break 5 70 16", "break 4 70 16");
        out = h.run("use 10 65 16", "block 5 70 16", "block 4 70 16");
        assertTrue(out.contains("Rock_Stone at [5, 70, 16]") && out.contains("LinearActuator at [4, 70, 16]"),
                "the blocks stand at the crate, offset as they were: " + out);
    }
}
