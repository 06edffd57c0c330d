/*
 * Checks that container blocks keep working while carried, and that the capture crate stores and
 * restores a structure. A group goes into free physics when a block is placed beside a
 * LinearActuator and the physics button is clicked. Carried chests and furnaces are then opened
 * through placeholders that PushersTest.useLine finds. The crate tests capture a group by using
 * the crate, break the source cells, and then restore the group directly, after a codec round
 * trip, or after the crate itself rode in free physics.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.blocks.CaptureCrateState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The capture crate, and a chest and a furnace inside a moving group. */
class MovingGroupBlocksTest {

    @Test
    void chestAndFurnaceOpenWhileTheirGroupMoves() throws Exception {
        ServerHarness h = ServerHarness.get();
        // The put lines fill chest slot 2 and furnace slot 1 with charcoal. The window listings
        // must still show it after both groups went into free physics.
        h.run("tp 20 65 20", "place 5 70 0 Furniture_Crude_Chest_Small", "place 4 70 0 LinearActuator",
                "place 5 70 8 Bench_Furnace", "place 4 70 8 LinearActuator", "tick 3",
                "put 5 70 0 2 Ingredient_Charcoal 5", "put 5 70 8 1 Ingredient_Charcoal 3",
                "use 4 70 0", "click la-btn-physics", "use 4 70 8", "click la-btn-physics", "tick 10");

        // Ten ticks of falling moved the groups down, so the search looks for placeholders in rows
        // 68 to 70 around y=69.
        String out = h.run(PushersTest.useLine("Furniture_Crude_Chest_Small", 69, 0));
        assertTrue(out.contains("[window] opened Bench: Furniture_Crude_Chest_Small") && out.contains("2: Ingredient_Charcoal x5"), out);
        out = h.run(PushersTest.useLine("Bench_Furnace", 69, 8));
        assertTrue(out.contains("[window] opened Bench: Bench_Furnace") && out.contains("1: Ingredient_Charcoal x3"), out);
        // The furnace window must still be listed after twenty more ticks of movement.
        assertTrue(h.run("tick 20", "page").contains("[window] Bench_Furnace"), "the window stays open while it moves");
    }

    @Test
    void crateCapturesTheNearestStructureAndPlacesItBack() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 5 70 16 Rock_Stone", "place 4 70 16 LinearActuator", "place 10 65 16 CaptureCrate", "tick 3",
                "use 4 70 16", "click la-btn-physics", "tick 5");
        // Using the crate captures the group that is still in physics. The dump must then show the
        // actuator at its placed cell with FreePhysics=false.
        String out = h.run("use 10 65 16", "tick 5", "block 4 70 16", "block 10 65 16");
        assertTrue(out.contains("LinearActuator at [4, 70, 16]") && out.contains("FreePhysics=false"), "it left physics: " + out);

        // Breaking the source cells empties them, so the second use of the crate must place the
        // blocks from what it stored.
        h.run("break 5 70 16", "break 4 70 16");
        out = h.run("use 10 65 16", "block 5 70 16", "block 4 70 16");
        assertTrue(out.contains("Rock_Stone at [5, 70, 16]") && out.contains("LinearActuator at [4, 70, 16]"),
                "the blocks stand at the crate, offset as they were: " + out);
    }

    /** Fills the crate at (10, 65, z) with a stone and actuator from (4..5, 70, z), then clears those cells. */
    private static void fillCrate(ServerHarness h, int z) {
        // This follows the same sequence as the capture test. After the crate takes the group, the
        // two source cells are broken, so any later restore comes from the crate alone.
        h.run("place 5 70 " + z + " Rock_Stone", "place 4 70 " + z + " LinearActuator", "place 10 65 " + z + " CaptureCrate",
                "tick 3", "use 4 70 " + z, "click la-btn-physics", "tick 5", "use 10 65 " + z, "tick 5",
                "break 5 70 " + z, "break 4 70 " + z);
    }

    @Test
    void crateKeepsItsStructureWhenSavedAndLoaded() throws Exception {
        ServerHarness h = ServerHarness.get();
        fillCrate(h, 24);
        // The crate's state is found in REGISTRY by the position key of its cell.
        CaptureCrateState crate = CaptureCrateState.REGISTRY.get(VectorCompat.posKey(new Vector3i(10, 65, 24)));
        // Encoding and decoding through CODEC gives a separate state. Only the stored structure is
        // under test, so cachedPosition is copied from the live crate before release.
        CaptureCrateState loaded = CaptureCrateState.CODEC.decode(CaptureCrateState.CODEC.encode(crate));
        loaded.cachedPosition = crate.cachedPosition;
        loaded.release(h.server.getWorld(), null);
        String out = h.run("block 5 70 24", "block 4 70 24");
        assertTrue(out.contains("Rock_Stone at [5, 70, 24]") && out.contains("LinearActuator at [4, 70, 24]"), out);
    }

    @Test
    void crateCarriedInFreePhysicsKeepsItsStructure() throws Exception {
        ServerHarness h = ServerHarness.get();
        fillCrate(h, 32);
        // An actuator beside the crate carries it in free physics for ten ticks and then writes it
        // back before the crate is used to restore its contents.
        h.run("place 9 65 32 LinearActuator", "tick 3", "use 9 65 32", "click la-btn-physics", "tick 10",
                "use 9 65 32", "click la-btn-physics", "tick 5");
        String out = h.run("use 10 65 32", "block 5 70 32", "block 4 70 32");
        assertTrue(out.contains("Rock_Stone at [5, 70, 32]") && out.contains("LinearActuator at [4, 70, 32]"), out);
    }

    @Test
    void crateSkipsAnActuatorThatLandedAndLeftPhysics() throws Exception {
        ServerHarness h = ServerHarness.get();
        // The group at z=40 lands after 90 ticks and is switched off from its landed placeholder
        // at (5, 65, 40). The group at z=48 then goes into physics, so it is the one still in
        // physics when the crate at z=42 is used.
        h.run("place 5 67 40 Rock_Stone", "place 4 67 40 LinearActuator", "place 5 65 48 Rock_Stone",
                "place 4 65 48 LinearActuator", "place 4 65 42 CaptureCrate", "tick 3", "use 4 67 40",
                "click la-btn-physics", "tick 90", "use 5 65 40", "click la-btn-physics", "tick 5",
                "use 4 65 48", "click la-btn-physics", "tick 5");
        String out = h.run("use 4 65 42", "tick 5", "block 4 65 48");
        assertTrue(out.contains("FreePhysics=false"), "the crate took the structure still in free physics: " + out);
    }
}
