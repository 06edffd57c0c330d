/*
 * Opens the engine's small-chest container UI for a storage brick when a player interacts with it.
 * The single method resolves the player and UUID, then finds the brick's storage in one of two
 * places: the rotary grid's snapshot holder for its slot, or, if there is none, the live block
 * entity in the loaded chunk. From that source it reads the ItemContainerBlock, uses the group's
 * origin as the window position, and resolves a BlockType and rotation there. It then builds a
 * MovingChestWindow, records it in the component's per-player window map and asks the page manager
 * to show it. Each failure path logs a warning or returns quietly without opening anything.
 */
package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerBlockWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Opens the Hytale vanilla small-chest UI for a storage brick.
 *
 * <p>Strategy:
 * <ol>
 *   <li>Look up the rotary slot → check {@link RotaryStorageGrid#peekHolder(int)}.</li>
 *   <li>Grab the {@link ItemContainerBlock} component from the holder.</li>
 *   <li>Construct a {@link ContainerBlockWindow} for the group's origin position.</li>
 *   <li>Call {@code player.getPageManager().setPageWithWindows(...)} to open the UI.</li>
 * </ol>
 *
 * <p>Any failure is logged and the interaction does nothing instead of crashing.
 */
public final class OpenVanillaChestInteraction extends CompatSimpleBlockInteraction {

    /**
     * Shared instance; the class holds no fields, so one object can serve every interaction.
     */
    public static final OpenVanillaChestInteraction INSTANCE = new OpenVanillaChestInteraction();

    @Override
    protected void interactWithBlockCompat(
            @Nonnull World world,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext ctx,
            @Nullable ItemStack itemStack,
            @Nonnull Vector3i blockPos,
            @Nonnull CooldownHandler cooldown) {

        // Everything below runs inside one try, so any exception from a lookup is caught by the
        // final catch and logged instead of reaching the interaction system.
        try {
            // Block-component lookup reads the registry holder first, falls back to the vanilla chunk store.
            Ref<EntityStore> playerEntityRef = ctx.getEntity();
            // A missing or stale player ref ends the interaction silently, without a log entry.
            if (playerEntityRef == null || !playerEntityRef.isValid()) return;
            Store<EntityStore> entityStore = playerEntityRef.getStore();

            // The Player supplies the page manager used to open the UI, and the UUID below keys
            // the window map; both must be present or nothing happens.
            Player player = commandBuffer.getComponent(playerEntityRef, Player.getComponentType());
            if (player == null) return;

            UUIDComponent uuidComp = commandBuffer.getComponent(playerEntityRef, UUIDComponent.getComponentType());
            if (uuidComp == null) return;

            // Resolve to rotary slot + its snapshot holder.
            Integer slotObj = RotaryStorageGrid.slotForOrigin(blockPos);
            // slotForOrigin yields a boxed Integer; null becomes -1, and every later step treats a
            // negative slot as not part of a rotary group.
            int slot = slotObj != null ? slotObj : -1;
            // The holder is only consulted for a real slot; a null holder means the storage must
            // come from the live chunk instead.
            Holder<ChunkStore> holder = slot >= 0 ? RotaryStorageGrid.peekHolder(slot) : null;

            // Resolve chunk-store ref when the chunk is still vanilla-loaded.
            Ref<ChunkStore> blockEntityRef = null;
            // The chunk is only searched when no holder exists, so a holder takes precedence even
            // if the block is also loaded.
            if (holder == null) {
                long chunkIdx = ChunkUtil.indexChunkFromBlock(blockPos.x, blockPos.z);
                WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
                if (chunk != null) {
                    Ref<ChunkStore> ref = chunk.getBlockComponentEntity(blockPos.x, blockPos.y, blockPos.z);
                    if (ref != null && ref.isValid()) blockEntityRef = ref;
                }
            }
            // With neither source there is nothing to read items from, so the method logs and
            // stops.
            if (holder == null && blockEntityRef == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaChest] no holder and no live entity ref at " + blockPos);
                return;
            }

            ChunkStore chunkStore = world.getChunkStore();
            Store<ChunkStore> blockStore = chunkStore != null ? chunkStore.getStore() : null;

            // 1. ItemContainerBlock — actual storage. Read from whichever source we have.
            final Ref<ChunkStore> finalRef = blockEntityRef;
            final Holder<ChunkStore> finalHolder = holder;
            // A live ref reads the component from the chunk store; otherwise it comes from the
            // holder snapshot, e.g. slot 3 with a holder takes the holder path, slot -1 with a
            // loaded chest takes the store path.
            ItemContainerBlock icb = (finalRef != null && blockStore != null)
                ? blockStore.getComponent(finalRef, ItemContainerBlock.getComponentType())
                : finalHolder.getComponent(ItemContainerBlock.getComponentType());
            if (icb == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaChest] no ItemContainerBlock component at " + blockPos);
                return;
            }

            // Use the group's origin for window position so all bricks share one chest UI.
            Vector3i windowPos = blockPos;
            // Example: a brick at (10, 64, 3) in slot 2 whose group origin is (8, 64, 0) gets a
            // window at (8, 64, 0), like every other brick in that group; with no slot or no
            // origin the clicked position is kept.
            if (slot >= 0) {
                Vector3i origPos = RotaryStorageGrid.getOriginForSlot(slot);
                if (origPos != null) windowPos = origPos;
            }

            // 2. BlockType + rotation for the window constructor.
            BlockType bt = null;
            int rotation = 0;
            // The chunk index is recomputed from windowPos because the origin may lie in a
            // different chunk than the clicked brick.
            long chunkIdx = ChunkUtil.indexChunkFromBlock(windowPos.x, windowPos.z);
            WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
            if (chunk != null) {
                int btIdx = chunk.getBlock(windowPos.x, windowPos.y, windowPos.z);
                // Only positive block indices are looked up; otherwise bt stays null and the
                // fallback below runs.
                if (btIdx > 0) bt = BlockType.getAssetMap().getAsset(btIdx);
                // Rotation is only read from a loaded chunk; without one it stays 0.
                rotation = chunk.getRotationIndex(windowPos.x, windowPos.y, windowPos.z);
            }
            // Without a live block type, the block captured for the origin supplies the type id,
            // and if nothing was captured the small crude chest id is used.
            if (bt == null) {
                BlockGroupCapture.CapturedBlock cbEntry = ShadowBlockRegistry.getCaptured(
                    windowPos.x, windowPos.y, windowPos.z);
                String typeId = cbEntry != null ? cbEntry.blockTypeId() : "Furniture_Crude_Chest_Small";
                int btIdx = BlockType.getAssetMap().getIndex(typeId);
                // An index of Integer.MIN_VALUE or not above zero is treated as unknown, leaving
                // bt null.
                if (btIdx != Integer.MIN_VALUE && btIdx > 0) {
                    bt = BlockType.getAssetMap().getAsset(btIdx);
                }
            }
            if (bt == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaChest] could not resolve BlockType at " + windowPos);
                return;
            }

            // 3. Build the window using the group origin pos.
            ContainerBlockWindow window = new MovingChestWindow(windowPos.x, windowPos.y, windowPos.z, rotation, bt, icb.getItemContainer(), slot, windowPos);

            // 4. Register in the component's windows map so the engine tracks lifecycle.
            Map<UUID, ContainerBlockWindow> windows = icb.getWindows();
            // The map is keyed by player UUID, so a second open by the same player replaces that
            // player's earlier window entry.
            UUID playerUuid = uuidComp.getUuid();
            windows.put(playerUuid, window);
            // The two-argument remove drops the entry only while it still maps to this window, so
            // closing an older window cannot evict a newer one stored under the same UUID.
            window.registerCloseEvent(e -> windows.remove(playerUuid, window));

            // 5. setPageWithWindows — opens the vanilla UI on the client.
            boolean opened = player.getPageManager().setPageWithWindows(
                playerEntityRef, entityStore,
                Page.Bench,
                true,
                new Window[] { window }
            );
            // The result is only logged; the map entry added above stays in place whichever way it
            // came out.
            HytaleLogger.getLogger().atInfo().log(
                "[OpenVanillaChest] setPageWithWindows=" + opened);
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions end the interaction with a
            // warning and no window.
            HytaleLogger.getLogger().atWarning().log(
                "[OpenVanillaChest] threw: " + t);
        }
    }

}
