/*
 * Exercises blocks a player acts on. Repeated use of a seat mounts and dismounts the player, and a
 * second player cannot take the occupied seat. A player standing on a block moved by an actuator's
 * stroke is lifted with it. Breaking a grouped block removes its cell from CaptureGroupRegistry.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The seat, breaking a grouped block, riding a stroke. */
class PlayerOnBlocksTest {

    @Test
    void seatMountsAndDismounts() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 3 65 3 Seat", "tick 3");
        // The same use toggles the seat: the first use mounts the player and the second dismounts.
        assertTrue(h.run("use 3 65 3", "player").contains("| mounted on"));
        assertTrue(!h.run("use 3 65 3", "player").contains("| mounted on"));
    }

    @Test
    void aSecondPlayerCannotTakeAnOccupiedSeat() throws Exception {
        ServerHarness h = ServerHarness.get();
        h.run("place 6 65 3 Seat", "tick 3", "use 6 65 3");
        // A second player entity is added straight to the default world's entity store. It runs
        // the Seat root interaction on the occupied seat.
        Store<EntityStore> es = Universe.get().getDefaultWorld().getEntityStore().getStore();
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(PlayerRef.getComponentType(), new PlayerRef("Second"));
        Ref<EntityStore> second = es.addEntity(holder, AddReason.SPAWN);
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(es);
        new InteractionContext(second, null, new BlockPosition(6, 65, 3), InteractionType.Use, buffer)
                .execute(RootInteraction.getAssetMap().getAsset("Seat"));
        // Flushing the command buffer applies any mount the interaction queued, so the missing
        // MountedComponent shows it was refused.
        buffer.flush();

        assertNull(es.getComponent(second, MountedComponent.getComponentType()), "the seat is taken");
        assertTrue(h.run("player").contains("| mounted on"));
        // The first player still dismounts by using the seat again.
        assertTrue(!h.run("use 6 65 3", "player").contains("| mounted on"), "its occupant still gets off");
    }

    @Test
    void riderIsCarriedByAStrokeAndABrokenBlockLeavesItsGroup() throws Exception {
        ServerHarness h = ServerHarness.get();
        // The windmill powers the actuator. The actuator gets stroke-4 and ten chains in slot 0,
        // since it waits for chains before a stroke. The player is teleported onto the stone at
        // (2, 110, 8).
        h.run("place 0 110 8 Windmill", "place 1 110 8 LinearActuator", "place 2 110 8 Rock_Stone", "tick 3",
                "use 1 110 8", "click la-btn-stroke-4", "put 1 110 8 0 Deco_Iron_Chain_Small 10", "tp 2.5 111 8.5", "tick 100");
        double y = h.entityPos("player Player")[1];
        // The rider stood at y=111, so y above 111.2 means the stroke lifted the player.
        assertTrue(y > 111.2, "the rider rose with the block: " + y);

        // Switched off, the actuator finishes its current stroke. After 150 more ticks the stone
        // is back at its cell and still registered in the group before it is broken.
        h.run("tick 150", "use 1 110 8", "click la-btn-toggle", "tick 150");
        assertNotNull(CaptureGroupRegistry.getAt(new Vector3i(2, 110, 8)));
        h.run("break 2 110 8");
        assertNull(CaptureGroupRegistry.getAt(new Vector3i(2, 110, 8)));
    }
}
