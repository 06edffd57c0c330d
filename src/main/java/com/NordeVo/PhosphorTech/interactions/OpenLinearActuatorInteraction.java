/*
 * Opens a linear actuator's configuration page when a player uses the block. The actuator is
 * looked up by the position's "x,y,z" key in LinearActuatorState.REGISTRY, and the actuator then
 * opens its own page. Unlike the engine and pivot openers, it passes world along. It does nothing
 * when no actuator is registered at the position.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public final class OpenLinearActuatorInteraction extends OpenBlockPageInteraction {

    /**
     * Inherits the fields of SimpleBlockInteraction.CODEC; instances are created through the
     * no-arg constructor.
     */
    public static final BuilderCodec<OpenLinearActuatorInteraction> CODEC =
        BuilderCodec.builder(
                OpenLinearActuatorInteraction.class,
                OpenLinearActuatorInteraction::new,
                SimpleBlockInteraction.CODEC)
            .documentation("Opens the Linear Actuator UI.")
            .build();

    public OpenLinearActuatorInteraction() {
        // Appears in the base class's warnings, e.g. "[OpenLinearActuator] Could not resolve
        // PlayerRef: …".
        super("OpenLinearActuator");
    }

    /**
     * Runs inside the base class's try block, so an exception thrown by openConfigUI is logged
     * under this tag and is not rethrown.
     */
    @Override
    protected void openPage(@Nonnull PlayerRef playerRef,
                            @Nonnull Ref<EntityStore> playerEnt,
                            @Nonnull Store<EntityStore> store,
                            @Nonnull World world,
                            @Nonnull Vector3i blockPos) {
        // An actuator that has not resolved its position yet has no REGISTRY entry and
        // nothing to show.
        LinearActuatorState actuator = LinearActuatorState.REGISTRY.get(VectorCompat.posKey(blockPos));
        if (actuator != null) actuator.openConfigUI(playerRef, playerEnt, store, world);
    }
}
