/*
 * A mining block component that spends buffered mechanical energy to break the block in front of
 * it and routes what drops. Energy arrives through receiveJoules from the gear network it joins,
 * or through tickWhileStored, which injects energy from a given speed. On its first successful
 * tick it resolves its world position, registers in REGISTRY and GearNetwork, restores or adopts
 * its capture group and picks a front face. invalidate undoes those registrations. After that,
 * each tick counts down a cooldown and calls doBreak once a full break's worth of energy is
 * stored. doBreak clears the target block and builds drops from the block's gathering data. It
 * offers each stack to the capture group's inventories by reflection and spawns any remainder as
 * an item entity.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.mechanical.JouleReceiver;
import com.NordeVo.PhosphorTech.rotary.CaptureGroup;
import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * CODEC persists only frontFace, joulesStored, captureGroupId and groupPositions. The other
 * instance fields are runtime-only and are rebuilt on the first tick after loading or cloning.
 */
public class BoreState implements Component<ChunkStore>, TickableBlockState, JouleReceiver {

    /**
     * Each break costs 4 joules, so JOULE_CAPACITY is 16 and at most four breaks can be buffered
     * at once.
     */
    public static final double JOULES_PER_BREAK = 4.0;
    public static final double JOULE_CAPACITY = JOULES_PER_BREAK * 4; // buffer: 4 breaks worth
    /**
     * With steady energy, a break sets the cooldown to 10. The next 10 ticks only decrement it
     * from 10 down to 0, so the following break happens on the 11th tick.
     */
    public static final int BREAK_COOLDOWN_TICKS = 10;

    /**
     * Maps a face index 0..5 to a unit offset: +X, -X, +Y, -Y, +Z, -Z. frontFace indexes this
     * table, so doBreak relies on it being in 0..5. OPPOSITE_FACE pairs the entries as 0↔1, 2↔3
     * and 4↔5.
     */
    public static final int[][] FACE_OFFSETS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * doBreak refuses to break a block with this id, even though it is a registered non-air block.
     */
    private static final String PLACEHOLDER_ID = "RotaryPivotPlaceholder";

    // ── state ────────────────────────────────────────────────────────────────
    public int frontFace = -1;
    /**
     * The energy buffer. Additions in receiveJoules and tickWhileStored are clamped to the space
     * left below JOULE_CAPACITY. Each break subtracts JOULES_PER_BREAK.
     */
    public double joulesStored = 0.0;

    /**
     * When null, insertIntoCaptureGroup declines every stack and all drops are spawned in the
     * world. When null on first tick, tick fills it with the group registered at this block's
     * position, if there is one.
     */
    public String captureGroupId = null;

    /**
     * Serialized capture-group block positions: "x,y,z;x,y,z;..."
     * Used to reconstruct the group in CaptureGroupRegistry after a world reload.
     */
    public String groupPositions = null;

    /**
     * A missing FrontFace reads as -1, which makes the first tick auto-detect the face. A missing
     * JoulesStored reads as 0. FrontFace is stored as a long and narrowed back to int on load. The
     * two group fields load as whatever is stored, null included.
     */
    public static final BuilderCodec<BoreState> CODEC = BuilderCodec.builder(BoreState.class, BoreState::new)
            .append(new KeyedCodec<>("FrontFace", Codec.LONG, true),
                    (s, v) -> s.frontFace = v == null ? -1 : v.intValue(), s -> (long) s.frontFace).add()
            .append(new KeyedCodec<>("JoulesStored", Codec.DOUBLE, true),
                    (s, v) -> s.joulesStored = v == null ? 0.0 : v, s -> s.joulesStored).add()
            .append(new KeyedCodec<>("CaptureGroupId", Codec.STRING, true),
                    (s, v) -> s.captureGroupId = v, s -> s.captureGroupId).add()
            .append(new KeyedCodec<>("GroupPositions", Codec.STRING, true),
                    (s, v) -> s.groupPositions = v, s -> s.groupPositions).add()
            .build();

    /**
     * Not assigned in this class; it must be set by whatever registers the component before it is
     * used.
     */
    public static ComponentType<ChunkStore, BoreState> COMPONENT_TYPE;

    /** Global registry of all live BoreState instances, keyed by block position. */
    public static final ConcurrentHashMap<String, BoreState> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Once true, tick and tickWhileStored return immediately, so no energy is injected and nothing
     * is broken.
     */
    volatile boolean removed = false;
    /** Cached rotational speed from mechanical input — updated when torque is injected. */
    volatile double lastSpeed = 1.0;
    /**
     * Not serialized and not copied by clone, so it starts at 0 after a reload or copy and the
     * first eligible tick may break immediately.
     */
    private int breakCooldown = 0;

    // ── constructor ──────────────────────────────────────────────────────────

    public BoreState() {}

    /**
     * Copies only the persisted fields. The copy starts unregistered, with no resolved position,
     * no cached world and no cooldown, so its own first tick repeats the setup.
     */
    private BoreState(BoreState src) {
        this.frontFace = src.frontFace; this.joulesStored = src.joulesStored;
        this.captureGroupId = src.captureGroupId;
        this.groupPositions = src.groupPositions;
    }

    @Override public BoreState clone() { return new BoreState(this); }

    // ── TickableBlockState ───────────────────────────────────────────────────

    @Override public WorldChunk getChunk() { return null; }

    /**
     * Stays (0,0,0) until the position resolves. The reflective lookup in resolvePosition rejects
     * exactly that value, so a bore at the origin is resolved through the store path instead.
     */
    public Vector3i cachedPosition = new Vector3i(0, 0, 0);
    /** Cached World reference — used to look up capture-group chunks when inserting drops. */
    private volatile World cachedWorld = null;
    /**
     * Gates the first-time setup in tick. It also lets invalidate skip unregistering an instance
     * that was never registered.
     */
    private boolean positionResolved = false;

    @Override public Vector3i getPosition() { return cachedPosition; }

    @Override
    public void invalidate() {
        // The two-argument remove deletes the entry only while it still maps to this instance, so
        // a newer bore registered at the same key is left alone.
        if (!positionResolved) return;
        REGISTRY.remove(VectorCompat.posKey(cachedPosition), this);
        GearNetwork.unregisterExact(cachedPosition, this);
    }

    // ── JouleReceiver ────────────────────────────────────────────────────────

    @Override public double getJoulesStored()  { return joulesStored; }
    @Override public double getJoulesCapacity() { return JOULE_CAPACITY; }

    /**
     * Accepts at most the free capacity. For example, with 14 stored and 5 offered, it accepts 2.
     * A simulated call returns the same figure without changing joulesStored or lastSpeed.
     * lastSpeed is only overwritten by a positive speed.
     */
    @Override
    public double receiveJoules(double amount, double speed, boolean simulate) {
        double accepted = Math.min(amount, JOULE_CAPACITY - joulesStored);
        if (!simulate) {
            joulesStored += accepted;
            if (speed > 0) lastSpeed = speed;
        }
        return accepted;
    }

    // ── ticking ──────────────────────────────────────────────────────────────

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                     @Nonnull Store<ChunkStore> store,
                     @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        if (removed) return;
        World world = store.getExternalData().getWorld();
        // Without a world there is nothing to break or register, so the tick is skipped entirely,
        // cooldown included.
        if (world == null) return;

        // Kept from the first tick so insertIntoCaptureGroup can fetch chunks for group positions.
        // It is set before the position can resolve, so it is present whenever doBreak runs.
        if (cachedWorld == null) cachedWorld = world;

            // Setup repeats on every tick until the position resolves. Until then the method
            // returns before the cooldown and break logic, so energy accumulates but nothing is
            // mined.
            if (!positionResolved) {
            resolvePosition(store, archetypeChunk.getReferenceTo(index));
            if (!positionResolved) return;
            // Registration happens only here, after a position is known, so REGISTRY keys and
            // GearNetwork entries use the real block position.
            REGISTRY.put(VectorCompat.posKey(cachedPosition), this);
            GearNetwork.register(cachedPosition, this, world);

            // Reconstruct capture group after world reload.
            reconstructGroupIfNeeded();
            // With no persisted id and no rebuilt group, the bore adopts any group the registry
            // already holds for its own position.
            if (captureGroupId == null) {
                com.NordeVo.PhosphorTech.rotary.CaptureGroup found =
                    CaptureGroupRegistry.getAt(cachedPosition);
                if (found != null) captureGroupId = found.getId();
            }
            // Rewrites groupPositions from the live group, so the next save reflects the group's
            // current membership.
            if (captureGroupId != null) syncGroupPositions();

            // Auto-detect front face from block rotation + placement.
            if (frontFace < 0) {
                // Normalizes any negative stored value to -1 before detection.
                frontFace = -1;
                // Step 1: Try block state rotation (most reliable)
                try {
                    // Step 1 reads the block's rotation from the chunk holding its x/z column.
                    // rotationToFace returns a face for every index, so step 2 runs only if the
                    // chunk is missing or the lookup throws.
                    com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk fc = com.NordeVo.PhosphorTech.util.ChunkAccess.getChunk(
                        world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(cachedPosition.x, cachedPosition.z));
                    if (fc != null) {
                        int rotIdx = fc.getRotationIndex(cachedPosition.x, cachedPosition.y, cachedPosition.z);
                        frontFace = rotationToFace(rotIdx);
                    }
                } catch (Throwable ignored) {}
                // Step 2: Fallback — detect solid block behind (= placement wall → face toward air)
                if (frontFace < 0) frontFace = detectPlacementFace(world);
                // Step 3: Default
                if (frontFace < 0) frontFace = 0;
            }
        }

        // Run normal cooldown/buffer logic.
        if (breakCooldown > 0) { breakCooldown--; return; }
        // The cooldown check comes first, so a tick that decrements the cooldown never breaks.
        // After that, at least one full JOULES_PER_BREAK must be stored.
        if (joulesStored < JOULES_PER_BREAK) return;
        doBreak(world);
    }

    /**
     * A second driver for the same break cycle, called from outside with a speed. It injects speed
     * × 0.5 joules, clamped to the free capacity. For example, speed 4 from empty adds 2 per call,
     * so a break becomes possible on the second call. Zero or negative speed adds nothing. It
     * stays inert until tick has resolved the position.
     */
    public void tickWhileStored(World world, double speed) {
        if (removed || world == null) return;
        if (!positionResolved) return;
        // Accept speed-proportional injection while stored — simulates continuous spinning.
        // Rate scales with speed: higher RPM = faster boring.
        double inject = Math.min(speed * 0.5, JOULE_CAPACITY - joulesStored);
        if (inject > 0) { joulesStored += inject; lastSpeed = speed; }
        if (breakCooldown > 0) { breakCooldown--; return; }
        if (joulesStored < JOULES_PER_BREAK) return;
        doBreak(world);
    }

    // ── block breaking ───────────────────────────────────────────────────────

    /** Convert a block rotation index to the drill's front-face index. */
    private static int rotationToFace(int rotIdx) {
        // Rotation indices 1 to 5 map to faces 0, 4, 1, 2 and 3. Every other index, including 0,
        // maps to face 5 (-Z).
        switch (rotIdx) {
            case 1: return 0; // front = +X
            case 2: return 4; // front = +Z
            case 3: return 1; // front = -X
            case 4: return 2; // front = +Y
            case 5: return 3; // front = -Y
            default: return 5; // front = -Z
        }
    }

    /**
     * Find the first non-air neighbouring block (the wall the drill was placed on).
     * Returns the OPPOSITE face (toward the air side) or -1 if all adjacent are air.
     */
    private static final int[] OPPOSITE_FACE = {1, 0, 3, 2, 5, 4};
    /**
     * Neighbours are checked in FACE_OFFSETS order and the first qualifying one wins. For example,
     * with solid blocks below (face 3) and at +Z (face 4), face 3 is found first and the result is
     * OPPOSITE_FACE[3] = 2 (+Y). A neighbour in a missing chunk, or one whose lookup throws, is
     * skipped.
     */
    private int detectPlacementFace(World world) {
        // Check all 6 neighbouring directions — first solid block found = placement wall.
        // Opposite face points toward the air side (front of drill).
        for (int f = 0; f < 6; f++) {
            int[] o = FACE_OFFSETS[f];
            int nx = cachedPosition.x + o[0];
            int ny = cachedPosition.y + o[1];
            int nz = cachedPosition.z + o[2];
            try {
                com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk c =
                    com.NordeVo.PhosphorTech.util.ChunkAccess.getChunk(world,
                        com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(nx, nz));
                if (c == null) continue;
                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt =
                    c.getBlockType(nx, ny, nz);
                if (bt == null) continue;
                String id = bt.getId();
                if (id == null || id.isEmpty()) continue;
                int idx = com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType
                    .getAssetMap().getIndex(id);
                // The same air test as doBreak: an asset index of 0 or Integer.MIN_VALUE does not
                // count as a solid neighbour.
                if (idx == Integer.MIN_VALUE || idx == 0) continue;
                // Solid block found at face f → front is OPPOSITE
                return OPPOSITE_FACE[f];
            } catch (Throwable ignored) {}
        }
        // When no neighbour qualifies, tick falls back to face 0 (+X).
        return -1;
    }


    /**
     * Auto-mining: each break removes the block in the drill's facing direction
     * and drops its items at the centre of the block just broken.
     * When a capture group is assigned, drops are routed into the group first.
     */
    private static final Random RANDOM = new Random();

    /**
     * Break the block ahead, read its BlockGathering drops data-driven and spawn each
     * drop as a dropped item entity, or push into capture group if one is assigned.
     */
    private void doBreak(World world) {
        // Targets the block one step from the bore along the front face. For example, a bore at
        // (10,64,5) facing face 4 (+Z) targets (10,64,6).
        int[] dir = FACE_OFFSETS[frontFace];
        int tx = cachedPosition.x + dir[0], ty = cachedPosition.y + dir[1], tz = cachedPosition.z + dir[2];

        com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk chunk;
        BlockType bt;
        try {
            chunk = com.NordeVo.PhosphorTech.util.ChunkAccess.getChunk(world,
                com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(tx, tz));
            if (chunk == null) return;
            bt = chunk.getBlockType(tx, ty, tz);
        } catch (Throwable t) {
            // These early returns happen before any energy is spent or the cooldown is set, so the
            // next tick retries the same target at no cost.
            return; // chunk not loaded yet — retry next tick
        }
        if (bt == null) return;

        String blockId = bt.getId();
        if (blockId == null || blockId.isEmpty()) return;
        // Air and unknown blocks (asset index 0 or MIN_VALUE) and the placeholder block are left
        // alone without charging energy.
        int assetIdx = BlockType.getAssetMap().getIndex(blockId);
        // Air / unregistered block (index 0 / MIN_VALUE) → nothing to break.
        if (assetIdx == Integer.MIN_VALUE || assetIdx == 0) return;
        if (PLACEHOLDER_ID.equals(blockId)) return;

        // Energy and cooldown are charged as soon as the target is confirmed breakable. This is
        // before drops are computed and before setBlock, so a logged setBlock failure still costs
        // a break and still produces drops.
        joulesStored -= JOULES_PER_BREAK;
        breakCooldown = BREAK_COOLDOWN_TICKS;

        // Read the block's gathering data for drop items.
        java.util.List<ItemStack> drops = getDropsForBlock(bt, blockId);

        // Remove the block first.
        try {
            // Set the block to empty so the bore visually breaks through it.
            chunk.setBlock(tx, ty, tz, 0, BlockType.EMPTY, 0, 0, 0x102);
        } catch (Throwable t) {
            System.out.println("[Bore] Failed to break block: " + t);
        }

        // Process drops: insert each stack into group if assigned, otherwise spawn.
        for (ItemStack drop : drops) {
            // Null and empty stacks from the drop lookup are ignored.
            if (drop == null || drop.isEmpty()) continue;
            // A one-element array lets insertIntoCaptureGroup and its helpers replace the stack
            // with whatever remains after insertion.
            ItemStack[] ref = { drop };
            boolean anyInventoryPresent = insertIntoCaptureGroup(ref);
            // ref[0] holds the leftover after insertion. If non-empty, drop in world.
            if (!anyInventoryPresent && ref[0] != null && !ref[0].isEmpty()) {
                // In both branches, a non-empty remainder is spawned at the centre of the broken
                // block, whether or not an inventory was found. Only a fully absorbed stack
                // produces no entity.
                spawnDroppedItem(world, tx, ty, tz, ref[0]);
            } else if (anyInventoryPresent && ref[0] != null && !ref[0].isEmpty()) {
                // some left over (container full) — spawn remainder
                spawnDroppedItem(world, tx, ty, tz, ref[0]);
            }
        }
    }

    /**
     * Read block drop definition data-driven: try gathering.breaking.itemId/quantity
     * first, then gathering.breaking.dropListId via ItemDropList + ItemDropContainer.
     * Fallback: one of the broken block id itself.
     */
    private java.util.List<ItemStack> getDropsForBlock(BlockType bt, String blockId) {
        // Sources are tried in order. First, a direct item id with a positive quantity. Second, a
        // drop list, used only if it yields at least one stack with a positive rolled quantity.
        // Last, one item of the block itself. Any exception while reading gathering data is logged
        // and leads to the last case.
        try {
           com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering gathering = bt.getGathering();
            if (gathering != null) {
                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType breaking = gathering.getBreaking();
                if (breaking != null) {
                    // 1. Direct item drop definition
                    String itemId = breaking.getItemId();
                    int qty = breaking.getQuantity();
                    if (itemId != null && !itemId.isEmpty() && qty > 0) {
                        // A direct definition wins even when a drop list is also set. For example,
                        // itemId "X" with quantity 3 yields a single stack of 3 X.
                        return java.util.List.of(new ItemStack(itemId, qty));
                    }
                    // 2. Drop list: call getContainer().populateDrops(list, RANDOM::nextDouble, gatherType).
                    String dropListId = breaking.getDropListId();
                    if (dropListId != null && !dropListId.isEmpty()) {
                        @SuppressWarnings("unchecked")
                        com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList dropList =
                            com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList.getAssetMap()
                                .getAsset(dropListId);
                        if (dropList != null && dropList.getContainer() != null) {
                            java.util.List<com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop> itemDrops =
                                new java.util.ArrayList<>();
                            // The drop container fills itemDrops using RANDOM as its roll source
                            // and the breaking gather type. Each resulting entry then rolls its
                            // own quantity, and rolls of 0 are dropped.
                            dropList.getContainer().populateDrops(itemDrops, RANDOM::nextDouble, breaking.getGatherType());
                            if (!itemDrops.isEmpty()) {
                                java.util.List<ItemStack> out = new java.util.ArrayList<>();
                                for (com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop d : itemDrops) {
                                    int amount = d.getRandomQuantity(RANDOM);
                                    if (amount > 0) out.add(new ItemStack(d.getItemId(), amount));
                                }
                                if (!out.isEmpty()) return out;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println("[Bore] getDropsForBlock gathering failed: " + t);
        }
        // Fallback: block id as single item.
        return java.util.List.of(new ItemStack(blockId, 1));
    }

    /**
     * Try to insert the given ItemStack into the capture group's inventories.
     * Returns true if the group has any inventory-bearing blocks at that point,
     * false if the stack should be spawned in the world.
     */
    private boolean insertIntoCaptureGroup(ItemStack[] ref) {
        // Returns false, so the caller spawns the whole stack, when no group id is set, a registry
        // lookup throws, or no group exists under the id or at this position.
        if (captureGroupId == null) return false;
        CaptureGroup group;
        try { group = CaptureGroupRegistry.get(captureGroupId); }
        catch (Throwable t) { return false; }
        if (group == null) {
            // Fall back to the group registered at this drill's position.
            try { group = CaptureGroupRegistry.getAt(cachedPosition); }
            catch (Throwable t) { return false; }
            if (group == null) return false;
            // Adopting a group here also refreshes groupPositions, so the adopted id and its
            // positions are persisted together.
            captureGroupId = group.getId(); // adopt the group found at this position
            syncGroupPositions();
        }
        System.out.println("[Bore] insertIntoCaptureGroup: scanning " + group.getPositions().size() + " positions");
        boolean anyInventory = false;
        // Visits group positions in the group's iteration order and stops once ref[0] is empty. An
        // exception at one position is logged and the scan moves on to the next.
        for (Vector3i pos : group.getPositions()) {
            if (ref[0] == null || ref[0].getQuantity() <= 0) break;
            try {
                // Rotary grid positions are resolved from storage slots; the
                // holder is owned by the grid, so insert only, no removal.
                Integer slot = com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid.slotForOrigin(pos);
                if (slot != null) {
                    Holder<ChunkStore> h = com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid.peekHolder(slot);
                    if (h != null) anyInventory |= drainIntoHolder(h, ref, pos);
                    continue;
                }
                // Other positions are looked up in the world chunk that holds them. The holder is
                // then fetched reflectively through the chunk's block component chunk.
                com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk chunk = cachedWorld == null ? null :
                    com.NordeVo.PhosphorTech.util.ChunkAccess.getChunk(cachedWorld, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
                if (chunk == null) {
                    System.out.println("[Bore]   pos=" + pos + " chunk not loaded");
                    continue;
                }
                Object bcc = getBlockComponentChunk(chunk);
                if (bcc == null) { System.out.println("[Bore]   pos=" + pos + " no bcc"); continue; }
                Holder<ChunkStore> h = getHolderAt(bcc, pos.x, pos.y, pos.z);
                System.out.println("[Bore]   pos=" + pos + " holder=" + (h != null ? h.getClass().getSimpleName() : "null"));
                // The result is OR-accumulated, so one position with an inventory makes the whole
                // call report true, even if that inventory absorbed nothing.
                if (h != null) anyInventory |= drainIntoHolder(h, ref, pos);
            } catch (Throwable t) { System.out.println("[Bore]   pos=" + pos + " exception: " + t); }
        }
        System.out.println("[Bore] insertIntoCaptureGroup: anyInventory=" + anyInventory + " remaining=" + (ref[0] != null ? ref[0].getQuantity() : 0));
        return anyInventory;
    }

    /** Insert into a block holder's inventory; tries ItemContainerBlock then scans archetype components for any SimpleItemContainer field. */
    private static boolean drainIntoHolder(Holder<ChunkStore> h, ItemStack[] ref, Vector3i pos) {
        // Works in two stages. First it tries the holder's ItemContainerBlock. If any of the stack
        // remains, it reflectively scans every component in the holder's archetype, including
        // superclass fields, for SimpleItemContainer values and offers the remainder to each. It
        // returns true if a container was used or if the first stage emptied the stack.
        boolean found = false;
        try {
            ItemContainerBlock icb = h.getComponent(ItemContainerBlock.getComponentType());
            if (icb != null) {
                SimpleItemContainer c = icb.getItemContainer();
                System.out.println("[Bore]   ICB found at " + pos + " container=" + (c != null ? c.getClass().getSimpleName() : "null"));
                if (c != null) { drainIntoContainer(c, ref); found = true; }
            } else System.out.println("[Bore]   no ICB at " + pos + ", trying archetype scan");
        } catch (Throwable t) { System.out.println("[Bore]   ICB check threw: " + t); }
        // The archetype scan runs only while something remains. If the ItemContainerBlock absorbed
        // everything, control goes straight to the final return true.
        if (ref[0] != null && ref[0].getQuantity() > 0) {
            try {
                Archetype<ChunkStore> arch = h.getArchetype();
                if (arch != null) {
                    // Walks component slots from getMinIndex up to length, skipping empty slots
                    // and components whose lookup throws.
                    int max = arch.length();
                    for (int i = arch.getMinIndex(); i < max; i++) {
                        ComponentType<ChunkStore, ? extends Component<ChunkStore>> ct = arch.get(i);
                        if (ct == null) continue;
                        Object comp;
                        try { comp = h.getComponent(ct); } catch (Throwable t) { continue; }
                        if (comp == null) continue;
                        for (Class<?> cls = comp.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                            for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                                // Matches fields declared as SimpleItemContainer or any subtype.
                                // The fields are made accessible so private ones can be read.
                                if (SimpleItemContainer.class.isAssignableFrom(f.getType())) {
                                    f.setAccessible(true);
                                    try {
                                        SimpleItemContainer sic = (SimpleItemContainer) f.get(comp);
                                        if (sic != null) {
                                            System.out.println("[Bore]   archetype field " + f.getName() + " in " + comp.getClass().getSimpleName());
                                            drainIntoContainer(sic, ref);
                                            found = true;
                                            // Returns as soon as the stack is used up. Otherwise
                                            // it keeps going, so one stack can be split across
                                            // several containers in the same holder.
                                            if (ref[0] == null || ref[0].getQuantity() <= 0) return true;
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
            return found;
        }
        return true;
    }

    /** Same as {@link #drainIntoHolder(Holder, ItemStack[], Vector3i)} without a position for logging. */
    private static boolean drainIntoHolder(Holder<ChunkStore> h, ItemStack[] ref) {
        return drainIntoHolder(h, ref, null);
    }

    /** Add ref[0] into the container via its addItemStack method; ref[0] is left holding the remainder. */
    private static void drainIntoContainer(SimpleItemContainer container, ItemStack[] ref) {
        for (Class<?> cls = container.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals("addItemStack")) {
                    Class<?>[] pt = m.getParameterTypes();
                    if (pt.length == 0 || !ItemStack.class.isAssignableFrom(pt[0])) continue;
                    m.setAccessible(true);
                    try {
                        if (pt.length == 1) {
                            Object result = m.invoke(container, ref[0]);
                            if (result instanceof ItemStack rem) {
                                ref[0] = rem.getQuantity() > 0 ? rem : null;
                            } else {
                                ref[0] = null;
                            }
                        } else if (pt.length >= 2 && pt[1] == boolean.class) {
                            // (ItemStack, boolean...) overloads: every flag is passed as false.
                            boolean[] bools = new boolean[pt.length - 1];
                            bools[0] = false;
                            Object result = m.invoke(container, buildArgs(ref[0], bools));
                            if (result instanceof ItemStack rem) {
                                ref[0] = rem.getQuantity() > 0 ? rem : null;
                            } else if (result instanceof Number n) {
                                ref[0] = (n.intValue() == 0) ? null : ref[0];
                            }
                        }
                        return;
                    } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Packs the stack followed by each flag boxed as a Boolean, matching the target method's
     * parameter order. For example, two flags give [drop, false, false].
     */
    private static Object[] buildArgs(ItemStack drop, boolean[] bools) {
        Object[] args = new Object[1 + bools.length];
        args[0] = drop;
        for (int i = 0; i < bools.length; i++) args[i + 1] = bools[i];
        return args;
    }

    // ── reflective access to WorldChunk internals ───────────────────────────

    /** Cached WorldChunk.getBlockComponentChunk() method. */
    private static volatile java.lang.reflect.Method bccGetMethod;
    /**
     * Each flag records that a lookup was attempted, even a failed one, so the search runs once.
     * The check is repeated under the class lock, and the volatile fields make the published
     * method visible to other threads.
     */
    private static volatile boolean bccGetResolved;

    /** Cached (int, int, int) → Holder method on the block component chunk. */
    private static volatile java.lang.reflect.Method holderAtMethod;
    private static volatile boolean holderAtResolved;

    /**
     * The method is looked up on the runtime class of the first chunk passed in and reused for all
     * later chunks. Returns null if no such public method exists or the call throws.
     */
    private static Object getBlockComponentChunk(com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc) {
        try {
            if (!bccGetResolved) {
                synchronized (BoreState.class) {
                    if (!bccGetResolved) {
                        try { bccGetMethod = wc.getClass().getMethod("getBlockComponentChunk"); }
                        catch (Throwable ignored) {}
                        bccGetResolved = true;
                    }
                }
            }
            if (bccGetMethod == null) return null;
            return bccGetMethod.invoke(wc);
        } catch (Throwable t) { return null; }
    }

    @SuppressWarnings("unchecked")
    private static Holder<ChunkStore> getHolderAt(Object bcc, int wx, int wy, int wz) {
        try {
            if (!holderAtResolved) {
                synchronized (BoreState.class) {
                    if (!holderAtResolved) {
                        // First public method taking (int, int, int) and returning a Holder.
                        for (java.lang.reflect.Method m : bcc.getClass().getMethods()) {
                            if (m.getParameterCount() != 3) continue;
                            Class<?>[] pt = m.getParameterTypes();
                            if (pt[0] != int.class || pt[1] != int.class || pt[2] != int.class) continue;
                            if (!Holder.class.isAssignableFrom(m.getReturnType())) continue;
                            holderAtMethod = m;
                            break;
                        }
                        holderAtResolved = true;
                    }
                }
            }
            if (holderAtMethod == null) return null;
            return (Holder<ChunkStore>) holderAtMethod.invoke(bcc, wx, wy, wz);
        } catch (Throwable t) { return null; }
    }


    /**
     * Spawn a dropped item at world (x,y,z) using ItemComponent.generateItemDrop.
     */
    private static volatile java.lang.reflect.Method generateItemDropMethod;

    /**
     * Looks up generateItemDrop by name and parameter count. The result is cached only once found,
     * so a failed lookup is retried on each call. The drop is placed at the block centre: for
     * block (10,64,-3) that is (10.5,64.5,-2.5), with zero rotation and zero for the three float
     * arguments. A returned holder is added as a SPAWN entity, and failures are logged.
     */
    private static void spawnDroppedItem(World world, int x, int y, int z, ItemStack drop) {
        try {
            Store<EntityStore> es = world.getEntityStore().getStore();
            if (es == null) return;
            // Look up the 7-parameter generateItemDrop reflectively once;
            // it is called with (store, stack, position, rotation, 0, 0, 0).
            if (generateItemDropMethod == null) {
                for (java.lang.reflect.Method m : ItemComponent.class.getMethods()) {
                    if ("generateItemDrop".equals(m.getName()) && m.getParameterCount() == 7) {
                        generateItemDropMethod = m; break;
                    }
                }
            }
            if (generateItemDropMethod == null) { System.out.println("[Bore] generateItemDrop not found"); return; }

            Vector3d pos = new Vector3d(x + 0.5, y + 0.5, z + 0.5);
            com.hypixel.hytale.math.vector.Rotation3f rot = new com.hypixel.hytale.math.vector.Rotation3f(0f, 0f, 0f);
            @SuppressWarnings("unchecked")
            Holder<EntityStore> holder = (Holder<EntityStore>) generateItemDropMethod.invoke(
                null, es, drop, pos, rot, 0f, 0f, 0f);
            if (holder != null) {
                es.addEntity(holder, AddReason.SPAWN);
            }
        } catch (Throwable t) {
            System.out.println("[Bore] spawnDroppedItem failed: " + t);
        }
    }

    // ── group reconstruction & position sync ─────────────────────────────────

    /**
     * After a world reload, the CaptureGroupRegistry is empty but captureGroupId is
     * persisted. Restore the group under that exact id from the serialized positions.
     */
    private void reconstructGroupIfNeeded() {
        // Rebuilds the group only when an id is persisted, the registry has no group under that
        // id, and serialized positions exist. It keeps the same id, so later lookups by
        // captureGroupId succeed.
        if (captureGroupId == null) return;
        if (com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry.get(captureGroupId) != null) return;
        if (groupPositions == null || groupPositions.isEmpty()) {
            return;
        }
        java.util.Set<Vector3i> positions = new java.util.LinkedHashSet<>();
        // Parses the format written by syncGroupPositions. For example, "1,2,3;4,5,6" yields two
        // positions. A part without exactly three fields, or with a non-integer, is skipped. The
        // LinkedHashSet keeps the original order and drops duplicates, and if nothing parses no
        // group is created.
        for (String part : groupPositions.split(";")) {
            String[] xyz = part.split(",");
            if (xyz.length != 3) continue;
            try {
                positions.add(new Vector3i(
                    Integer.parseInt(xyz[0].trim()),
                    Integer.parseInt(xyz[1].trim()),
                    Integer.parseInt(xyz[2].trim())));
            } catch (NumberFormatException ignored) {}
        }
        if (!positions.isEmpty()) {
            com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry.createWithId(captureGroupId, positions);
        }
    }

    /** Keep the serialized position list in sync whenever the group is created/expanded. */
    private void syncGroupPositions() {
        // Serializes the live group as semicolon-separated "x,y,z" entries. For example, positions
        // (1,2,3) and (4,5,6) become "1,2,3;4,5,6", and an empty group gives "". A missing group
        // leaves the old string untouched.
        if (captureGroupId == null) return;
        com.NordeVo.PhosphorTech.rotary.CaptureGroup group =
            com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry.get(captureGroupId);
        if (group == null) return;
        StringBuilder sb = new StringBuilder();
        for (Vector3i p : group.getPositions()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(p.x).append(',').append(p.y).append(',').append(p.z);
        }
        groupPositions = sb.toString();
    }

    /**
     * Tries the no-argument getters getBlockPosition, getPosition and getPos declared on the
     * superclass and invokes them on this instance. A non-Vector3i result, a thrown exception or
     * exactly (0,0,0) moves on to the next name. If none succeeds, the position is read from the
     * store.
     */
    private void resolvePosition(Store<ChunkStore> store, com.hypixel.hytale.component.Ref<ChunkStore> myRef) {
        try {
            Class<?> sc = this.getClass().getSuperclass();
            if (sc != null) {
                for (String name : new String[]{"getBlockPosition", "getPosition", "getPos"}) {
                    try {
                        java.lang.reflect.Method m = sc.getMethod(name);
                        Object r = m.invoke(this);
                        if (r instanceof Vector3i v && (v.x != 0 || v.y != 0 || v.z != 0)) {
                            cachedPosition = v;
                            positionResolved = true;
                            return;
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        resolvePositionFromStore(store, myRef);
    }

    /**
     * Reads this entity's BlockStateInfo and lets fillWorldPos write the world position into a new
     * vector. Only a true result marks the position resolved. Any other outcome leaves it
     * unresolved, so tick tries again on the next tick.
     */
    private void resolvePositionFromStore(Store<ChunkStore> store, com.hypixel.hytale.component.Ref<ChunkStore> myRef) {
        try {
            ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType = BlockModule.BlockStateInfo.getComponentType();
            BlockModule.BlockStateInfo bsi = store.getComponent(myRef, bsiType);
            if (bsi == null) return;
            Vector3i pos = new Vector3i();
            if (bsi.fillWorldPos(store, pos)) { cachedPosition = pos; positionResolved = true; }
        } catch (Throwable ignored) {}
    }
}
