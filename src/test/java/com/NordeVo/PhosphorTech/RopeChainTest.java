package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.physics.RopeChainPhysics;
import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture.CapturedBlock;

import java.util.List;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rope physics of a captured structure; nothing calls it yet, so the test drives it itself. */
class RopeChainTest {

    @Test
    void ropeLaidOverTheCoreHangsBesideIt() {
        // A stone core at the pivot; a rope on top of it is anchored there, and the next rope
        // sticks out over its +X edge.
        RopeChainPhysics sim = RopeChainPhysics.build(List.of(
                new CapturedBlock(0, 1, 0, "Deco_Rope", "Deco_Rope", 0, null, null),
                new CapturedBlock(1, 1, 0, "Deco_Rope", "Deco_Rope", 0, null, null),
                new CapturedBlock(0, 0, 0, "Rock_Stone", "Rock_Stone", 0, null, null)),
                new Vector3i(0, 0, 0), List.of(), null);
        for (int t = 0; t < 200; t++) sim.tick(null, null, (x, y, z) -> new double[]{x, y, z});
        double[] end = sim.getWorldCenter(1);
        assertTrue(end[0] > 0.9, "the free rope hangs beside the core, not through it: x=" + end[0]);
    }
}
