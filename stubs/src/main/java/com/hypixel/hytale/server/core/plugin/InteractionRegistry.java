// Stand-in for the game server's interaction registry: an interaction codec registered under an id also serves as the root
// interaction of that id.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

public class InteractionRegistry {
    public <T extends Interaction> void register(String id, BuilderCodec<T> codec) {
        Interaction.CODECS.put(id, codec);
        RootInteraction.getAssetMap().put(id, new RootInteraction(id, codec.getDefaultValue()));
    }
}
