// Stand-in for the game server's context of a running interaction: who runs it, on what, and its meta data.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> targetEntity;
    private final InteractionType type;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final InteractionSyncData clientState = new InteractionSyncData();
    private final MetaStore metaStore = new MetaStore();

    public InteractionContext(Ref<EntityStore> entity, Ref<EntityStore> targetEntity, BlockPosition targetBlock,
                              InteractionType type, CommandBuffer<EntityStore> commandBuffer) {
        this.entity = entity;
        this.targetEntity = targetEntity;
        this.type = type;
        this.commandBuffer = commandBuffer;
        this.clientState.blockPosition = targetBlock;
        if (targetBlock != null) {
            metaStore.putMetaObject(Interaction.TARGET_BLOCK, targetBlock);
            metaStore.putMetaObject(Interaction.TARGET_BLOCK_RAW, targetBlock);
        }
    }

    public Ref<EntityStore> getEntity() { return entity; }
    public Ref<EntityStore> getOwningEntity() { return entity; }
    public Ref<EntityStore> getTargetEntity() { return targetEntity; }
    public InteractionType getType() { return type; }
    public CommandBuffer<EntityStore> getCommandBuffer() { return commandBuffer; }
    public InteractionSyncData getClientState() { return clientState; }
    public MetaStore getMetaStore() { return metaStore; }

    /** Runs the root interaction's interaction now, in this context. */
    public void execute(RootInteraction root) { root.getInteraction().run(this); }

    public static class MetaStore {
        private final Map<String, Object> meta = new HashMap<>();

        public void putMetaObject(String key, Object value) { meta.put(key, value); }

        public Object getMetaObject(String key) { return meta.get(key); }
    }
}
