package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.blocks.CaptureCrateState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * The capture crate's Use: captures the nearest free-physics structure, or puts back what the
 * crate holds.
 */
public final class CaptureCrateInteraction extends CompatSimpleBlockInteraction {

    public static final BuilderCodec<CaptureCrateInteraction> CODEC =
        BuilderCodec.builder(
                CaptureCrateInteraction.class,
                CaptureCrateInteraction::new,
                SimpleBlockInteraction.CODEC)
            .documentation("Captures or releases a free-physics structure.")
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
        // A crate that has not resolved its position yet has no REGISTRY entry and does nothing.
        CaptureCrateState crate = CaptureCrateState.REGISTRY.get(VectorCompat.posKey(blockPos));
        if (crate == null) return;
        try {
            // interact uses no command buffer of its own; this interaction only has the entity
            // side's.
            crate.interact(world, null);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning()
                .log("[CaptureCrate] interact failed: " + t.getMessage());
        }
    }
}
