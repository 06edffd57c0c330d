// Stand-in for the game server's interaction that runs at once on the interacting entity.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/**
 * run calls firstRun with the context's type and a fresh CooldownHandler.
 */
public abstract class SimpleInstantInteraction extends Interaction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC = BuilderCodec.builder(SimpleInstantInteraction.class, () -> null).build();

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    @Override
    public void run(InteractionContext context) { firstRun(context.getType(), context, new CooldownHandler()); }
}
