/*
 * Forwards interactions aimed at rotating display entities to the block each entity stands for.
 * firstRun maps the targeted entity to a ShadowBlockRegistry entry and resolves the entry's
 * original position through FillerOriginResolver. As in RotaryPlaceholderInteraction, it then
 * opens a free-physics linear actuator's config UI, calls a registered per-type interactor, or
 * runs the block type's own RootInteraction. That last route uses the two package-level static
 * helpers, which RotaryPlaceholderInteraction shares: resolveRootInteraction turns a block type id
 * and interaction type into an asset, and forwardViaOwningEntityOrFallback points the context at
 * the target block, executes the root and restores the client state. Lookup failures end the
 * interaction with a log line.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.rotary.FillerOriginResolver;
import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Interaction proxy for VisualBlock (rotating display entities).
 * Forwards interactions to the block's real interaction handler via ShadowBlockRegistry.
 */
public final class RotaryVisualBlockProxyInteraction extends SimpleInstantInteraction {
    public static final String ROOT_INTERACTION_ID = "Use_RotaryVisualBlockProxy";

    /**
     * Uses SimpleInstantInteraction's codec with documentation only, so configuration fields match
     * the base class; instances come from the no-arg constructor.
     */
    public static final BuilderCodec<RotaryVisualBlockProxyInteraction> CODEC = BuilderCodec.builder(
            RotaryVisualBlockProxyInteraction.class,
            RotaryVisualBlockProxyInteraction::new,
            SimpleInstantInteraction.CODEC
    ).documentation("Forwards interactions on rotating visual entities to their original block.").build();

    /**
     * Runs once when the interaction starts, and each early return below ends it with no effect.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldown) {
        CommandBuffer<EntityStore> buffer = ctx.getCommandBuffer();
        if (buffer == null) return;

        // The world is reached through the command buffer's external entity store; if the buffer,
        // store or world is missing, the method returns silently.
        EntityStore es = buffer.getExternalData();
        if (es == null) return;
        World world = es.getWorld();
        if (world == null) return;

        // The target entity is preferred; if it is absent or invalid the context's own entity is
        // tried, so the registry lookup may run on either one.
        Ref<EntityStore> entityRef = ctx.getTargetEntity();
        if (entityRef == null || !entityRef.isValid()) {
            entityRef = ctx.getEntity();
        }
        if (entityRef == null || !entityRef.isValid()) {
            HytaleLogger.getLogger().atWarning().log("[RotaryProxy] no entity ref in ctx");
            return;
        }

        // Only entities registered in ShadowBlockRegistry have an entry; any other entity is
        // logged and ignored.
        ShadowBlockRegistry.Entry entry = ShadowBlockRegistry.getByEntity(entityRef);
        if (entry == null) {
            HytaleLogger.getLogger().atWarning().log("[RotaryProxy] no ShadowBlockRegistry entry for entity " + entityRef);
            return;
        }

        // The resolved position feeds the interactor and the storage-grid lookup, while the
        // unresolved original position is still used for the actuator lookup and the raw target
        // position.
        Vector3i resolved = FillerOriginResolver.resolvePrimary(world, entry.originalPos());
        HytaleLogger.getLogger().atInfo().log("[RotaryProxy] blockTypeId=" + entry.blockTypeId()
                + " origPos=" + entry.originalPos() + " resolved=" + resolved);

        CompatSimpleBlockInteraction handler = ShadowBlockRegistry.getInteractor(entry.blockTypeId());
        boolean isActuatorBlock = "LinearActuator".equals(entry.blockTypeId());
        // Check if this is a linear actuator in free physics mode
        LinearActuatorState actuator = LinearActuatorState.findOwnerOf(entry.originalPos());
        // Same rule as the placeholder interaction: with no handler, or when the block is itself a
        // LinearActuator, a free-physics actuator opens its UI instead of forwarding.
        if (actuator != null && actuator.isInFreePhysics() && (handler == null || isActuatorBlock)) {
            // Open config UI for physics actuators
            try {
                // The UI is sent to the owning entity, which must be valid and carry a PlayerRef;
                // otherwise nothing opens and the method still returns.
                Ref<EntityStore> playerEntity = ctx.getOwningEntity();
                if (playerEntity != null && playerEntity.isValid()) {
                    Store<EntityStore> playerStore = playerEntity.getStore();
                    if (playerStore != null) {
                        PlayerRef playerRef =
                                playerStore.getComponent(playerEntity, PlayerRef.getComponentType());
                        if (playerRef != null) {
                            actuator.openConfigUI(playerRef, playerEntity, playerStore, world);
                        }
                    }
                }
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[RotaryProxy] LA UI open failed: " + t);
            }
            return;
        }

        if (handler != null) {
            try {
                // No item stack is passed because this instant interaction receives none; the
                // interactor gets a new vector at the resolved position, and its exceptions are
                // caught and logged so the interaction just ends.
                handler.interactWithBlockCompat(
                        world,
                        buffer,
                        type,
                        ctx,
                        null,
                        new Vector3i(resolved.x, resolved.y, resolved.z),
                        cooldown
                );
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[RotaryProxy] interactor threw: " + t);
            }
            return;
        }

        // Target the storage block when the resolved position belongs to a storage grid.
        Vector3i storagePos = RotaryStorageGrid.getStoragePos(resolved);
        // Example: if resolved lies in a storage grid whose storage block is elsewhere, the target
        // becomes that storage block, while the raw position below keeps the entry's original
        // position.
        Vector3i engineTarget = storagePos != null ? storagePos : resolved;

        // Route the block's root interaction through the interaction context.
        BlockPosition rawPos = new BlockPosition(entry.originalPos().x, entry.originalPos().y, entry.originalPos().z);
        BlockPosition targetPos = new BlockPosition(engineTarget.x, engineTarget.y, engineTarget.z);

        // A null root means the block type has no interaction mapped for this interaction type, so
        // there is nothing to forward.
        RootInteraction root = resolveRootInteraction(entry.blockTypeId(), type);
        if (root == null) {
            HytaleLogger.getLogger().atWarning().log("[RotaryProxy] no RootInteraction for blockTypeId=" + entry.blockTypeId() + " type=" + type);
            return;
        }
        HytaleLogger.getLogger().atInfo().log("[RotaryProxy] vanilla forward blockTypeId=" + entry.blockTypeId()
                + " root=" + root.getClass().getSimpleName() + " targetPos=" + targetPos);

        try {
            // entityRef is the display or context entity chosen above, passed on as the target
            // entity.
            forwardViaOwningEntityOrFallback(ctx, buffer, type, root, entityRef, rawPos, targetPos);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryProxy] forwardViaOwningEntityOrFallback threw: " + t);
        }
    }

    /**
     * Writes TARGET_BLOCK_RAW and TARGET_BLOCK into the context's meta store and swaps the client
     * state's block position for targetPos, so the root run by ctx.execute sees the target block
     * as the one clicked. The swap is undone in the finally block even when execute throws, but
     * the meta store entries are left set afterwards.
     */
    static void forwardViaOwningEntityOrFallback(
            InteractionContext ctx,
            CommandBuffer<EntityStore> buffer,
            InteractionType type,
            RootInteraction root,
            Ref<EntityStore> targetEntity,
            BlockPosition rawPos,
            BlockPosition targetPos)
    {
        ctx.getMetaStore().putMetaObject(Interaction.TARGET_BLOCK_RAW, rawPos);
        ctx.getMetaStore().putMetaObject(Interaction.TARGET_BLOCK, targetPos);
        InteractionSyncData clientState = ctx.getClientState();
        // The previous client position is captured before overwriting so it can be restored; with
        // no client state, nothing is swapped or restored.
        BlockPosition prev = (clientState != null) ? clientState.blockPosition : null;
        if (clientState != null) clientState.blockPosition = targetPos;
        // Diagnostic: can the server find the target block in the world from the
        // external-data world? Logs chunk state, block entity and block id.
        try {
            // Diagnostic block: nothing found here affects execution, and any exception is caught
            // and logged so it cannot stop the root from running.
            EntityStore diagExt = buffer.getExternalData();
            World diagWorld = diagExt != null ? diagExt.getWorld() : null;
            if (diagWorld != null) {
                ChunkStore cs = diagWorld.getChunkStore();
                // The chunk index comes from the target's x and z only; a missing chunk store
                // leaves chunkRef null, so chunkOk is false.
                Ref<ChunkStore> chunkRef = cs != null
                        ? cs.getChunkReference(ChunkUtil.indexChunkFromBlock(targetPos.x, targetPos.z))
                        : null;
                boolean chunkOk = chunkRef != null && chunkRef.isValid();
                Ref<?> blockRef = null;
                // Stays -1 when the block id cannot be read.
                int blockId = -1;
                WorldChunk wc = ChunkAccess.getChunk(
                        diagWorld, ChunkUtil.indexChunkFromBlock(targetPos.x, targetPos.z));
                boolean bccPresent = wc != null;
                // The block entity and id are read only when both the chunk reference is valid and
                // the chunk object was found.
                if (chunkOk && wc != null) {
                    blockRef = wc.getBlockComponentEntity(targetPos.x, targetPos.y, targetPos.z);
                    try {
                        // Scans public methods by reflection for getBlock with one parameter,
                        // builds that parameter from an (int, int, int) constructor and reads the
                        // returned int; the first match ends the search, and if it throws, blockId
                        // stays -1.
                        for (Method m : wc.getClass().getMethods()) {
                            if ("getBlock".equals(m.getName()) && m.getParameterCount() == 1) {
                                Class<?> pt = m.getParameterTypes()[0];
                                Object arg = pt.getConstructor(int.class, int.class, int.class)
                                        .newInstance(targetPos.x, targetPos.y, targetPos.z);
                                blockId = (int) m.invoke(wc, arg);
                                break;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                HytaleLogger.getLogger().atInfo().log("[RotaryProxy] diag: chunk=" + chunkOk
                        + " bcc=" + bccPresent
                        + " blockRef=" + (blockRef != null && blockRef.isValid())
                        + " blockId=" + blockId
                        + " pos=(" + targetPos.x + "," + targetPos.y + "," + targetPos.z + ")");
            }
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryProxy] diag threw: " + t);
        }
        HytaleLogger.getLogger().atInfo().log("[RotaryProxy] executing root=" + root.getClass().getSimpleName()
                + " clientState=" + (clientState != null ? "ok" : "null")
                + " entity=" + (ctx.getEntity() != null ? "ok" : "null")
                + " targetPos=" + targetPos);
        try {
            // Executes the root on this same context, which now carries the target block positions
            // in its meta store and client state.
            ctx.execute(root);
            HytaleLogger.getLogger().atInfo().log("[RotaryProxy] ctx.execute returned normally");
        } finally {
            // Restoring here keeps the overwritten client position from leaking into later
            // interactions that use the same client state.
            if (clientState != null) clientState.blockPosition = prev;
        }
    }

    /**
     * Looks up the block type, takes the root interaction id mapped to this interaction type, and
     * fetches that asset from the RootInteraction asset map. A missing block type, an empty map,
     * an unmapped type or a missing asset map each yield null. An exception also yields null and
     * is logged.
     */
    static RootInteraction resolveRootInteraction(String blockTypeId, InteractionType type) {
        try {
            BlockType bt = getBlockTypeById(blockTypeId);
            if (bt == null) return null;
            Map<InteractionType, String> interactions = bt.getInteractions();
            if (interactions == null || interactions.isEmpty()) return null;
            String rootId = interactions.get(type);
            if (rootId == null) return null;
            IndexedLookupTableAssetMap<String, RootInteraction> map =
                    RootInteraction.getAssetMap();
            return map == null ? null : map.getAsset(rootId);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryProxy] resolveRootInteraction failed: " + t);
            return null;
        }
    }

    /**
     * Resolves the id to an index in the block type asset map and fetches the asset at that index.
     * An index of Integer.MIN_VALUE is treated as an unknown id and returns null. Exceptions also
     * return null, without logging.
     */
    private static BlockType getBlockTypeById(String blockTypeId) {
        try {
            BlockTypeAssetMap<String, BlockType> assetMap = BlockType.getAssetMap();
            if (assetMap == null) return null;
            int idx = assetMap.getIndex(blockTypeId);
            if (idx == Integer.MIN_VALUE) return null;
            return assetMap.getAsset(idx);
        } catch (Throwable t) { return null; }
    }
}
