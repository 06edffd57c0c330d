// Stand-in for the game server's interaction on a target block: the host hands it the block position.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * run reads the TargetBlock meta entry as a BlockPosition and does nothing when it is missing;
 * otherwise it passes on the world, buffer, type, a null item in hand and a fresh CooldownHandler.
 */
public abstract class SimpleBlockInteraction extends Interaction {
    public static final BuilderCodec<SimpleBlockInteraction> CODEC = BuilderCodec.builder(SimpleBlockInteraction.class, () -> null).build();

    protected abstract void interactWithBlock(World world, CommandBuffer<EntityStore> commandBuffer, InteractionType type,
                                              InteractionContext context, ItemStack itemInHand, Vector3i targetBlock,
                                              CooldownHandler cooldownHandler);

    /** Runs on the block that the context's TargetBlock meta entry names. */
    @Override
    public void run(InteractionContext context) {
        BlockPosition p = (BlockPosition) context.getMetaStore().getMetaObject(TARGET_BLOCK);
        if (p == null) return;
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        interactWithBlock(buffer.getExternalData().getWorld(), buffer, context.getType(), context, null,
                new Vector3i(p.x, p.y, p.z), new CooldownHandler());
    }
}
