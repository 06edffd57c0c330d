// Stand-in for the game server's interaction: a configured action a player's input runs. Codecs are registered by id.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Interaction {
    public static final String TARGET_BLOCK = "TargetBlock";
    public static final String TARGET_BLOCK_RAW = "TargetBlockRaw";

    public static final BuilderCodec<Interaction> CODEC = BuilderCodec.builder(Interaction.class, () -> null).build();

    /** Registered interaction codecs, by id. */
    public static final Map<String, BuilderCodec<? extends Interaction>> CODECS = new ConcurrentHashMap<>();

    /** Runs the interaction in the context. */
    public abstract void run(InteractionContext context);
}
