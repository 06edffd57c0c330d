/*
 * Handles use of a thruster block. A Use interaction from a crouching player opens the thruster
 * settings UI and stops there. Every other case fires the thruster instead: another interaction
 * type, a player who is not crouching, or a crouch check that failed or threw. Firing reads the
 * face index from ThrusterState.REGISTRY by position key, defaulting to 0. It then asks the
 * LinearActuatorState that owns the block position to apply thrust. Without an owning actuator
 * nothing is applied.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.blocks.ThrusterState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.ui.ThrusterUI;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class ThrusterInteraction extends CompatSimpleBlockInteraction {
    /**
     * No fields are added beyond those of SimpleBlockInteraction.CODEC.
     */
    public static final BuilderCodec<ThrusterInteraction> CODEC = BuilderCodec.builder(ThrusterInteraction.class, ThrusterInteraction::new, SimpleBlockInteraction.CODEC)
            .documentation("Fires the Thruster or opens its settings UI when crouching.").build();

    @Override
    protected void interactWithBlockCompat(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionType interactionType, @Nonnull InteractionContext interactionContext, @Nullable ItemStack itemStack, @Nonnull Vector3i blockPos, @Nonnull CooldownHandler cooldownHandler) {
        HytaleLogger.getLogger().atInfo().log("[Thruster] interactWithBlockCompat type=%s pos=%s", interactionType, blockPos);
        // Only Use interactions are checked for crouching; other types go straight to firing.
        if (interactionType == InteractionType.Use) {
            Ref<EntityStore> playerEntityRef = interactionContext.getOwningEntity();
            if (playerEntityRef != null && playerEntityRef.isValid()) {
                try {
                    Store<EntityStore> es = playerEntityRef.getStore();
                    if (es == null) { HytaleLogger.getLogger().atInfo().log("[Thruster] es (player store) is null"); }
                    else {
                        MovementStatesComponent msc = es.getComponent(playerEntityRef, MovementStatesComponent.getComponentType());
                        // Treated as not crouching when the movement component or its states are
                        // missing.
                        boolean crouching = msc != null && msc.getMovementStates() != null && msc.getMovementStates().crouching;
                        HytaleLogger.getLogger().atInfo().log("[Thruster] msc=%s movementStates=%s crouching=%b",
                                msc != null, msc != null ? (msc.getMovementStates() != null) : "n/a", crouching);
                        // Returns even if the UI turns out to be unavailable, so a crouching Use
                        // never fires the thruster.
                        if (crouching) { openUI(interactionContext, commandBuffer, blockPos); return; }
                    }
                } catch (Throwable t) { HytaleLogger.getLogger().atWarning().log("[Thruster] crouch check threw: %s", t); }
            } else { HytaleLogger.getLogger().atInfo().log("[Thruster] playerEntityRef null/invalid"); }
        }
        ThrusterState thruster = ThrusterState.REGISTRY.get(VectorCompat.posKey(blockPos));
        if (thruster == null) {
            HytaleLogger.getLogger().atInfo().log("[Thruster] no ThrusterState at %s", blockPos);
            // Fall through with the default face index 0.
        }
        // Without a ThrusterState the thrust is applied as if from face index 0.
        int faceIndex = thruster != null ? thruster.placedFace : 0;
        // The thruster only has an effect when some LinearActuatorState claims this position.
        // findOwnerOf returning null ends the interaction.
        LinearActuatorState actuator = LinearActuatorState.findOwnerOf(blockPos);
        if (actuator == null) {
            HytaleLogger.getLogger().atInfo().log("[Thruster] no owning LinearActuatorState for pos %s", blockPos);
            return;
        }
        actuator.applyThrustFrom(world, blockPos, faceIndex);
        HytaleLogger.getLogger().atInfo().log("[Thruster] thrust applied face=%d pos=%s", faceIndex, blockPos);
    }

    /**
     * Needs ThrusterUI to be available and the owning entity to have a PlayerRef. Otherwise it
     * logs and returns without opening anything, and any thrown error is logged as a warning.
     */
    private static void openUI(InteractionContext ctx, CommandBuffer<EntityStore> cmd, Vector3i pos) {
        HytaleLogger.getLogger().atInfo().log("[Thruster] openUI called, ThrusterUI.isAvailable=%b", ThrusterUI.isAvailable());
        if (!ThrusterUI.isAvailable()) return;
        try {
            Ref<EntityStore> entityRef = ctx.getOwningEntity();
            if (entityRef == null) { HytaleLogger.getLogger().atInfo().log("[Thruster] openUI: entityRef null"); return; }
            Store<EntityStore> store = entityRef.getStore();
            if (store == null) { HytaleLogger.getLogger().atInfo().log("[Thruster] openUI: store null"); return; }
            PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
            if (playerRef == null) { HytaleLogger.getLogger().atInfo().log("[Thruster] openUI: playerRef null"); return; }
            ThrusterUI.openForced(playerRef, entityRef, store, pos);
            HytaleLogger.getLogger().atInfo().log("[Thruster] openUI: openForced called for %s", pos);
        } catch (Throwable t) { HytaleLogger.getLogger().atWarning().log("[Thruster] openUI failed: %s", t); }
    }
}
