/*
 * Opens the windmill UI page for the entity that owns the interaction, handing the clicked block
 * position to WindmillUIPage. It reads the PlayerRef component from the owner's entity store and
 * returns without action if that lookup throws or yields nothing. A failure while opening the page
 * is logged rather than propagated.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.ui.WindmillUIPage;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class OpenWindmillInteraction extends
        com.NordeVo.PhosphorTech.interactions.CompatSimpleBlockInteraction {

    /**
     * Built on SimpleBlockInteraction.CODEC so the base interaction fields decode as for any
     * simple block interaction, with instances created through the no-argument constructor.
     */
    public static final BuilderCodec<OpenWindmillInteraction> CODEC =
        BuilderCodec.builder(
                OpenWindmillInteraction.class,
                OpenWindmillInteraction::new,
                SimpleBlockInteraction.CODEC)
            .documentation("Opens the Windmill UI.")
            .build();

    @Override
    protected void interactWithBlockCompat(
            @Nonnull World world,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext interactionContext,
            @Nullable ItemStack itemStack,
            @Nonnull Vector3i blockPos,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> playerEnt = interactionContext.getOwningEntity();
        Store<EntityStore> store = playerEnt.getStore();

        // The component lookup is guarded on its own so a failure here logs its own message and
        // stops before the UI call.
        PlayerRef playerRef;
        try {
            playerRef = store.getComponent(playerEnt, PlayerRef.getComponentType());
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning()
                .log("[OpenWindmill] Could not resolve PlayerRef: " + t.getMessage());
            return;
        }
        // An owner with no PlayerRef component ends the interaction silently.
        if (playerRef == null) return;

        try {
            // The same ref and store used for the lookup are passed on, so the page works against
            // the store the player was found in.
            WindmillUIPage.openForced(playerRef, playerEnt, store, blockPos);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning()
                .log("[OpenWindmill] UI open failed: " + t.getMessage());
        }
    }
}
