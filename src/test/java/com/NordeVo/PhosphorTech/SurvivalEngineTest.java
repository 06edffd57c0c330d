package com.NordeVo.PhosphorTech;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * In survival, the engine burns the charcoal in its slot. A world of its own, as every
 * actuator in free physics also ticks the blocks other actuators keep in the storage grid.
 */
class SurvivalEngineTest {

    @Test
    void survivalEngineBurnsItsCharcoalThenStops() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("tp 20 65 40", "place 5 66 40 Engine_Survival 1", "place 4 66 40 LinearActuator", "put 5 66 40 0 Ingredient_Charcoal 1",
                "tick 3", "use 5 66 40", "click en-enabled", "use 4 66 40", "click la-btn-physics");
        h.run("tick 250");
        String out = h.run(PushersTest.useLine("Engine_Survival", 65, 40), "page");
        assertTrue(out.contains("Fuel 0 charcoal"), out);
        double x = h.entityPos("block visual Engine_Survival")[0];
        assertTrue(x < 4.5, "one charcoal pushed it: " + x);
        h.run("tick 30");
        assertEquals(x, h.entityPos("block visual Engine_Survival")[0], 0.05, "the empty engine stops");
    }
}
