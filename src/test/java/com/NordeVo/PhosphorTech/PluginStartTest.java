package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.blocks.WindmillState;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks plugin setup: the loaded plugin is PhosphorTech, and the actuator and windmill state
 * types are registered in the chunk store under their block names. Exactly the four listed
 * commands exist, and the OpenLinearActuator interaction asset is loaded. A placed windmill shows
 * its JoulesStored state after two ticks.
 */
class PluginStartTest {

    @Test
    void setupRegistersStatesCommandsAndInteractions() throws Exception {
        ServerHarness h = ServerHarness.get();
        assertTrue(h.server.getPlugin() instanceof PhosphorTech);
        assertSame(LinearActuatorState.COMPONENT_TYPE, ChunkStore.REGISTRY.getType("LinearActuator"));
        assertSame(WindmillState.COMPONENT_TYPE, ChunkStore.REGISTRY.getType("Windmill"));
        // Comparing whole sets fails on an extra command as well as a missing one.
        assertEquals(java.util.Set.of("adhesiveclean", "entityclean", "spawnphysicsblocks", "spawnphysicscube"),
                h.server.getCommands().getCommands().keySet());
        assertNotNull(RootInteraction.getAssetMap().getAsset("OpenLinearActuator"));

        // A placed plugin block carries its state and ticks it.
        String out = h.run("place 5 65 0 Windmill", "tick 2", "block 5 65 0");
        assertTrue(out.contains("Windmill: {JoulesStored="), out);
    }
}
