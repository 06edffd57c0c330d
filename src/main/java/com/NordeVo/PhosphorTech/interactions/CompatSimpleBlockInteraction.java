/*
 * Turns the host's block interaction callback into one that takes a JOML Vector3i, the position
 * type the plugin's registries and pages use. The host calls interactWithBlock, which copies the
 * target block's coordinates into a new vector and passes that, with every other argument
 * unchanged, to interactWithBlockCompat. Subclasses implement only interactWithBlockCompat;
 * overriding interactWithBlock as well would skip the conversion, and the subclass would no longer
 * be called.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.hypixel.hytale.component.CommandBuffer;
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
 * Base of the plugin's block interactions: hands the host's block interaction on with the block
 * position as a JOML vector, the form the rest of the plugin uses.
 */
public abstract class CompatSimpleBlockInteraction extends SimpleBlockInteraction {

    @Override
    protected void interactWithBlock(@Nonnull World world,
                                     @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                     @Nonnull InteractionType interactionType,
                                     @Nonnull InteractionContext interactionContext,
                                     @Nullable ItemStack itemStack,
                                     @Nonnull com.hypixel.hytale.math.vector.Vector3i targetBlock,
                                     @Nonnull CooldownHandler cooldownHandler) {
        // A new vector is built on each call from the three ints, so a subclass may keep or change
        // blockPos without affecting the host's targetBlock.
        interactWithBlockCompat(world, commandBuffer, interactionType, interactionContext, itemStack,
                new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z), cooldownHandler);
    }

    /**
     * Gets the same arguments in the same order as interactWithBlock; only the position's type
     * differs.
     */
    protected abstract void interactWithBlockCompat(@Nonnull World world,
                                                    @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                    @Nonnull InteractionType interactionType,
                                                    @Nonnull InteractionContext interactionContext,
                                                    @Nullable ItemStack itemStack,
                                                    @Nonnull Vector3i blockPos,
                                                    @Nonnull CooldownHandler cooldownHandler);
}
