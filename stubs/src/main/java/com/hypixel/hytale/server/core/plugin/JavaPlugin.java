// Stand-in for the game server's plugin base: the host creates the plugin named by its manifest, calls setup, start and
// shutdown, and hands it the registries it fills.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {}
    protected void start() {}
    protected void shutdown() {}

    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() { return ChunkStore.REGISTRY; }
    public ComponentRegistry<EntityStore> getEntityStoreRegistry() { return EntityStore.REGISTRY; }
    public CommandRegistry getCommandRegistry() { return init.commands(); }
    public InteractionRegistry getInteractionRegistry() { return init.interactions(); }
}
