/*
 * Opens the rotary pivot page when a player uses the block, by handing the position and world to
 * RotaryPivotUIPage.openForced. OpenBlockPageInteraction handles the player lookup and error
 * logging. This class adds the "OpenRotaryPivot" tag.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.ui.RotaryPivotUIPage;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public final class OpenRotaryPivotInteraction extends OpenBlockPageInteraction {

    /**
     * Inherits the fields of SimpleBlockInteraction.CODEC; instances are created through the
     * no-arg constructor.
     */
    public static final BuilderCodec<OpenRotaryPivotInteraction> CODEC =
        BuilderCodec.builder(
                OpenRotaryPivotInteraction.class,
                OpenRotaryPivotInteraction::new,
                SimpleBlockInteraction.CODEC)
            .documentation("Opens the Rotary Pivot UI.")
            .build();

    public OpenRotaryPivotInteraction() {
        // Appears in the base class's warnings, e.g. "[OpenRotaryPivot] UI open failed: …".
        super("OpenRotaryPivot");
    }

    @Override
    protected void openPage(@Nonnull PlayerRef playerRef,
                            @Nonnull Ref<EntityStore> playerEnt,
                            @Nonnull Store<EntityStore> store,
                            @Nonnull World world,
                            @Nonnull Vector3i blockPos) {
        // No registry check happens here. Whatever is shown for a position with no pivot is
        // decided inside RotaryPivotUIPage. Note that world comes after blockPos in this call.
        RotaryPivotUIPage.openForced(playerRef, playerEnt, store, blockPos, world);
    }
}
