/*
 * Handles interactions on positions registered in ShadowBlockRegistry by redirecting them to the
 * block at the entry's recorded original position. It tries three routes in order. If a linear
 * actuator owning that position is in free physics, its config UI opens for the interacting
 * player. Otherwise, if a per-block-type interactor is registered, that interactor is called with
 * the original position. Otherwise the block type's own root interaction runs through
 * RotaryVisualBlockProxyInteraction's static helpers. Any failure is logged as a warning and
 * swallowed, so the interaction simply ends.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Interaction handler for rotating placeholder blocks.
 * Forwards interactions to the real block via the registry.
 */
public final class RotaryPlaceholderInteraction extends CompatSimpleBlockInteraction {
    /**
     * Built on SimpleBlockInteraction's codec with only documentation added, so this interaction
     * takes the same configuration fields as its base; instances come from the no-arg constructor.
     */
    public static final BuilderCodec<RotaryPlaceholderInteraction> CODEC = BuilderCodec.builder(
            RotaryPlaceholderInteraction.class,
            RotaryPlaceholderInteraction::new,
            SimpleBlockInteraction.CODEC
    ).documentation("Forwards interactions on rotating placeholder blocks to the real block entity.").build();

    /**
     * The whole lookup and dispatch sits inside one try, so an exception from a forwarded handler
     * is also logged with the clicked position instead of propagating.
     */
    @Override
    protected void interactWithBlockCompat(
            @Nonnull World world,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext interactionContext,
            @Nullable ItemStack itemStack,
            @Nonnull Vector3i blockPos,
            @Nonnull CooldownHandler cooldownHandler)
    {
        try {
            // Lookup is by the clicked block's coordinates; an unregistered position gives null
            // and the interaction does nothing.
            ShadowBlockRegistry.Entry entry = ShadowBlockRegistry.get(blockPos.x, blockPos.y, blockPos.z);
            if (entry == null) return;

            Vector3i originalPos = entry.originalPos();
            // Null when no interactor is registered for this block type id, which decides between
            // the second and third routes below.
            CompatSimpleBlockInteraction handler = ShadowBlockRegistry.getInteractor(entry.blockTypeId());

            // A linear actuator in free physics opens its config UI instead of
            // forwarding, even when it has a registered interactor.
            boolean isActuatorBlock = "LinearActuator".equals(entry.blockTypeId());
            // The actuator is found by owned position regardless of block type, so a block carried
            // by a free-physics actuator opens the actuator UI when it has no interactor of its
            // own.
            LinearActuatorState actuator = LinearActuatorState.findOwnerOf(originalPos);
            // Example: with no handler and an actuator in free physics the UI opens; with a
            // registered handler it opens only when the block itself is a LinearActuator,
            // otherwise the handler route runs; an actuator not in free physics never takes this
            // branch.
            if (actuator != null && actuator.isInFreePhysics() && (handler == null || isActuatorBlock)) {
                try {
                    // The UI goes to the interaction's owning entity, which must carry a PlayerRef
                    // component; an invalid ref or a non-player skips the UI without a log line.
                    Ref<EntityStore> playerEntity = interactionContext.getOwningEntity();
                    if (playerEntity != null && playerEntity.isValid()) {
                        Store<EntityStore> playerStore = playerEntity.getStore();
                        if (playerStore != null) {
                            PlayerRef playerRef = playerStore.getComponent(playerEntity, PlayerRef.getComponentType());
                            if (playerRef != null) {
                                actuator.openConfigUI(playerRef, playerEntity, playerStore, world);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // UI failures are caught here so that the return below still ends the
                    // interaction instead of falling through to forwarding.
                    HytaleLogger.getLogger().atWarning().log("[PlaceholderInteract] LA UI open failed: " + t);
                }
                return;
            }

            // Registered interactor path
            if (handler != null) {
                // The handler gets the original position in place of the clicked placeholder
                // position, with the same context, item and cooldown handler.
                handler.interactWithBlockCompat(world, commandBuffer, interactionType,
                        interactionContext, itemStack, originalPos, cooldownHandler);
                return;
            }

            // Generic path: forward to original block's own interaction.
            BlockPosition rawPos = new BlockPosition(originalPos.x, originalPos.y, originalPos.z);
            // Raw and target positions are both the original position; unlike the visual proxy, no
            // filler or storage-grid resolution is applied here.
            BlockPosition targetPos = new BlockPosition(originalPos.x, originalPos.y, originalPos.z);
            RootInteraction root =
                    RotaryVisualBlockProxyInteraction.resolveRootInteraction(entry.blockTypeId(), interactionType);
            // A block type with no root interaction for this interaction type leaves nothing to
            // run.
            if (root == null) return;
            RotaryVisualBlockProxyInteraction.forwardViaOwningEntityOrFallback(
                    interactionContext, commandBuffer, interactionType, root,
                    interactionContext.getTargetEntity(), rawPos, targetPos);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[PlaceholderInteract] Forwarding failed at " + blockPos + ": " + t);
        }
    }
}
