package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.rotary.BlockGroupCapture;
import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.builtin.crafting.window.ProcessingBenchWindow;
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
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Opens the Hytale vanilla Furnace UI for a storage brick set up as
 * {@code Bench_Furnace}.
 *
 * <p>Pipeline mirrors {@link OpenVanillaChestInteraction}:
 * <ol>
 *   <li>Resolve the registry holder, or the chunk-store ref at the right-clicked position.</li>
 *   <li>Get the {@link ProcessingBenchBlock} + {@link BenchBlock} +
 *       {@link BlockModule.BlockStateInfo} components from that source.</li>
 *   <li>Construct a {@link ProcessingBenchWindow} pointing at the block position + block
 *       type + rotation.</li>
 *   <li>Register in the component's window map, then call
 *       {@code player.getPageManager().setPageWithWindows(...)} to send the UI.</li>
 * </ol>
 */
public final class OpenVanillaFurnaceInteraction extends CompatSimpleBlockInteraction {

    /**
     * One shared instance serves every interaction; the class keeps no per-call state.
     */
    public static final OpenVanillaFurnaceInteraction INSTANCE = new OpenVanillaFurnaceInteraction();

    @Override
    protected void interactWithBlockCompat(
            @Nonnull World world,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext ctx,
            @Nullable ItemStack itemStack,
            @Nonnull Vector3i blockPos,
            @Nonnull CooldownHandler cooldown) {

        try {
            // Block-component lookup reads the registry holder first, falls back to the vanilla chunk store.
            Ref<EntityStore> playerEntityRef = ctx.getEntity();
            if (playerEntityRef == null || !playerEntityRef.isValid()) return;

            Store<EntityStore> entityStore = playerEntityRef.getStore();
            Player player = commandBuffer.getComponent(playerEntityRef, Player.getComponentType());
            if (player == null) return;

            UUIDComponent uuidComp = commandBuffer.getComponent(playerEntityRef, UUIDComponent.getComponentType());
            if (uuidComp == null) return;

            // Computed once from blockPos and reused by both the block-entity lookup and the
            // block-type lookup below.
            long chunkIdx = ChunkUtil.indexChunkFromBlock(blockPos.x, blockPos.z);

            // As for the chest, the placeholder and visual interactions hand on the furnace's
            // origin; a negative result means no rotary slot.
            Integer slotObj = RotaryStorageGrid.slotForOrigin(blockPos);
            int slot = slotObj != null ? slotObj : -1;
            Holder<ChunkStore> holder = slot >= 0 ? RotaryStorageGrid.peekHolder(slot) : null;

            Ref<ChunkStore> blockEntityRef = null;
            if (holder == null) {
                WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
                if (chunk != null) {
                    Ref<ChunkStore> ref = chunk.getBlockComponentEntity(blockPos.x, blockPos.y, blockPos.z);
                    if (ref != null && ref.isValid()) blockEntityRef = ref;
                }
            }
            if (holder == null && blockEntityRef == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaFurnace] no holder in registry and no live entity ref at " + blockPos);
                return;
            }

            ChunkStore chunkStore = world.getChunkStore();
            Store<ChunkStore> blockStore = chunkStore != null ? chunkStore.getStore() : null;

            final Ref<ChunkStore> finalRef = blockEntityRef;
            final Holder<ChunkStore> finalHolder = holder;
            // All three components come from the same source: the live ref when it and the block
            // store exist, else the holder.
            ProcessingBenchBlock pbb = (finalRef != null && blockStore != null)
                ? blockStore.getComponent(finalRef, ProcessingBenchBlock.getComponentType())
                : finalHolder.getComponent(ProcessingBenchBlock.getComponentType());
            if (pbb == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaFurnace] no ProcessingBenchBlock component");
                return;
            }
            BenchBlock bb = (finalRef != null && blockStore != null)
                ? blockStore.getComponent(finalRef, BenchBlock.getComponentType())
                : finalHolder.getComponent(BenchBlock.getComponentType());
            if (bb == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaFurnace] no BenchBlock component");
                return;
            }
            // BlockStateInfo is not checked for null; it is passed as is to setupSlots and to the
            // window.
            BlockModule.BlockStateInfo bsi = (finalRef != null && blockStore != null)
                ? blockStore.getComponent(finalRef, BlockModule.BlockStateInfo.getComponentType())
                : finalHolder.getComponent(BlockModule.BlockStateInfo.getComponentType());

            // BlockType — resolved from the live chunk cell, else from the captured
            // block data, so initializeBenchConfig gets a real type.
            BlockType bt = null;
            int rotation = 0;

            // Resolve from live chunk first
            WorldChunk chunk = ChunkAccess.getChunk(world, chunkIdx);
            if (chunk != null) {
                int btIdx = chunk.getBlock(blockPos.x, blockPos.y, blockPos.z);
                if (btIdx > 0) bt = BlockType.getAssetMap().getAsset(btIdx);
                rotation = chunk.getRotationIndex(blockPos.x, blockPos.y, blockPos.z);
            }
            // If chunk is unloaded/air and the block has a rotary slot, fall back to captured block data
            if (bt == null || bt.getId() == null || bt.getId().isEmpty()) {
                if (slot >= 0) {
                    Vector3i origPos = RotaryStorageGrid.getOriginForSlot(slot);
                    if (origPos != null) {
                        BlockGroupCapture.CapturedBlock cbEntry =
                            ShadowBlockRegistry.getCaptured(
                                origPos.x, origPos.y, origPos.z);
                        // Bench_Furnace is the default when nothing was captured at the origin.
                        String typeId = cbEntry != null ? cbEntry.blockTypeId() : "Bench_Furnace";
                        int btIdx = BlockType.getAssetMap().getIndex(typeId);
                        // Both Integer.MIN_VALUE and non-positive indices are rejected before the
                        // asset lookup.
                        if (btIdx != Integer.MIN_VALUE && btIdx > 0)
                            bt = BlockType.getAssetMap().getAsset(btIdx);
                    } else {
                        int btIdx = BlockType.getAssetMap().getIndex("Bench_Furnace");
                        if (btIdx != Integer.MIN_VALUE && btIdx > 0)
                            bt = BlockType.getAssetMap().getAsset(btIdx);
                    }
                }
            }

            // Use the group's origin for window position so all bricks share one furnace UI.
            Vector3i windowPos = blockPos;
            if (slot >= 0) {
                Vector3i origPos = RotaryStorageGrid.getOriginForSlot(slot);
                if (origPos != null) windowPos = origPos;
            }

            // Setup runs only while the container is missing, in order: config from the block
            // type, then setupSlots, then the manual combined container only if setupSlots left
            // none.
            if (pbb.getItemContainer() == null) {
                // initializeBenchConfig sets up the bench from its block type asset.
                if (bt != null) {
                    try {
                        // getMethod finds public methods, inherited ones included; a failure here
                        // is swallowed so setupSlots still gets its try.
                        Method m = pbb.getClass().getMethod(
                            "initializeBenchConfig", BlockType.class);
                        m.invoke(pbb, bt);
                    } catch (Throwable ignored) {}
                }
                // Call the protected setupSlots directly via reflection so the
                // input/fuel/output containers exist.
                boolean slotsSetUp = tryCallSetupSlots(pbb, world, bb, bsi, windowPos, rotation, bt);
                if (!slotsSetUp) {
                    // Last resort: build the combinedItemContainer manually from
                    // the sub-containers.
                    tryBuildCombinedContainer(pbb);
                }
            }

            // The container can still be null here if every fallback failed.
            HytaleLogger.getLogger().atInfo().log(
                "[OpenVanillaFurnace] getItemContainer()=" + pbb.getItemContainer());

            // Use the group's origin position for the window (windowPos, not blockPos)
            // so all bricks share one furnace UI keyed to the origin.
            ProcessingBenchWindow window = new ProcessingBenchWindow(pbb, bb, bsi, windowPos.x, windowPos.y, windowPos.z, rotation, bt);

            // Register *before* opening — abort if the player already has this UI open.
            Map<UUID, BenchWindow> windows = bb.getWindows();
            if (windows != null) {
                // putIfAbsent checks and registers in one step; an existing entry for this UUID
                // aborts before any page is sent, and the new window is dropped.
                if (windows.putIfAbsent(uuidComp.getUuid(), window) != null) {
                    HytaleLogger.getLogger().atInfo().log(
                        "[OpenVanillaFurnace] window already open for player");
                    return;
                }
                // Fuel values are refreshed after the new window is in the map, so it is included
                // in the update.
                pbb.updateFuelValues(bb.getWindows());
            }

            // When the windows map is null, the page is still opened without registering the
            // window.
            boolean opened = false;
            try {
                opened = player.getPageManager().setPageWithWindows(
                    playerEntityRef, entityStore,
                    Page.Bench,
                    true,
                    new Window[] { window }
                );
            } finally {
                // A window that did not open leaves the map, or every later open by this player
                // would abort as already open.
                if (!opened && windows != null) windows.remove(uuidComp.getUuid(), window);
            }
            HytaleLogger.getLogger().atInfo().log(
                "[OpenVanillaFurnace] setPageWithWindows=" + opened);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log(
                "[OpenVanillaFurnace] threw: " + t);
        }
    }

    /**
     * Reflection-call the protected {@code setupSlots} on ProcessingBenchBlock
     * (or one of its superclasses).
     *
     * Returns true if setupSlots ran without throwing AND left a non-null
     * itemContainer behind.
     */
    private static boolean tryCallSetupSlots(
            ProcessingBenchBlock pbb,
            World world,
            BenchBlock bb,
            BlockModule.BlockStateInfo bsi,
            Vector3i windowPos,
            int rotation,
            BlockType bt) {
        // Without a block type no setupSlots call is tried, and the caller falls back to building
        // the combined container.
        if (bt == null) return false;
        // Walk superclasses — the protected method may live on a base class.
        for (Class<?> c = pbb.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!"setupSlots".equals(m.getName())) continue;
                // Only 8-parameter overloads are tried, with arguments passed positionally: world,
                // bench, state info, x, y, z, block type, rotation. An overload with other types
                // throws and is logged.
                if (m.getParameterCount() != 8) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(pbb, world, bb, bsi, windowPos.x, windowPos.y, windowPos.z, bt, rotation);
                    // Success is judged by the container, not by the call returning; a call that
                    // leaves it null moves on to the next candidate.
                    boolean ok = pbb.getItemContainer() != null;
                    HytaleLogger.getLogger().atInfo().log(
                        "[OpenVanillaFurnace] setupSlots() ok=" + ok +
                        " getItemContainer()=" + pbb.getItemContainer());
                    if (ok) return true;
                } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log(
                        "[OpenVanillaFurnace] setupSlots() threw: " + t);
                }
            }
        }
        // False when no candidate was found or none left a container behind.
        return false;
    }

    /**
     * Last-resort: rebuild the {@code combinedItemContainer} field by reading
     * out the sub-containers (input/fuel/output) and wrapping them in a
     * {@code com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer}.
     *
     * If no matching constructor is found, this fails gracefully and logs.
     */
    private static void tryBuildCombinedContainer(ProcessingBenchBlock pbb) {
        try {
            // 1. Collect the sub-containers from the section fields.
            List<ItemContainer> parts = new ArrayList<>();
            Field combinedField = null;
            for (Class<?> c = pbb.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Access is opened on every field in the hierarchy, not only the matching
                    // names.
                    f.setAccessible(true);
                    String n = f.getName();
                    if ("inputContainer".equals(n) || "fuelContainer".equals(n) || "outputContainer".equals(n)) {
                        Object v = f.get(pbb);
                        if (v instanceof ItemContainer ic) {
                            parts.add(ic);
                        }
                    }
                    // If several classes declare this name, the last one walked, the highest
                    // superclass, is kept.
                    if ("combinedItemContainer".equals(n)) combinedField = f;
                }
            }
            // Aborts when there is nothing to combine or no field to store the result in.
            if (parts.isEmpty() || combinedField == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaFurnace] tryBuildCombinedContainer: parts=" + parts.size() +
                    " combinedField=" + combinedField);
                return;
            }
            combinedField.setAccessible(true);
            // An existing combined container is left untouched.
            if (combinedField.get(pbb) != null) return; // already set

            // 2. Find the CombinedItemContainer class by name (no compile-time import).
            Class<?> combinedClass = Class.forName(
                "com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer");

            // 3. Pick a constructor taking an ItemContainer array, or one whose
            //    arity matches the number of parts.
            Object combined = null;
            for (Constructor<?> ctor : combinedClass.getDeclaredConstructors()) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();
                // The first constructor of either shape wins, in getDeclaredConstructors order.
                // isAssignableFrom ensures the array's component type can hold ItemContainer
                // elements.
                if (params.length == 1 && params[0].isArray() &&
                    params[0].getComponentType().isAssignableFrom(ItemContainer.class)) {
                    Object arr = Array.newInstance(
                        params[0].getComponentType(), parts.size());
                    for (int i = 0; i < parts.size(); i++) {
                        Array.set(arr, i, parts.get(i));
                    }
                    combined = ctor.newInstance(arr);
                    break;
                }
                // For example, three parts match a three-argument constructor; parameter types are
                // not checked, so a mismatch throws and is caught below.
                if (params.length == parts.size()) {
                    // Constructor with exact arity — pass the parts as separate arguments.
                    combined = ctor.newInstance(parts.toArray());
                    break;
                }
            }
            if (combined == null) {
                HytaleLogger.getLogger().atWarning().log(
                    "[OpenVanillaFurnace] no matching CombinedItemContainer constructor for " +
                    parts.size() + " parts");
                return;
            }
            // The field is written directly, so no setter logic on the bench runs.
            combinedField.set(pbb, combined);
            HytaleLogger.getLogger().atInfo().log(
                "[OpenVanillaFurnace] built CombinedItemContainer from " + parts.size() +
                " sub-containers");
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log(
                "[OpenVanillaFurnace] tryBuildCombinedContainer threw: " + t);
        }
    }

}
