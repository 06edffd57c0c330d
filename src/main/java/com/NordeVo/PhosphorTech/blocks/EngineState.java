package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.ui.EngineUIPage;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.state.TickableBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Per-block engine. Each tick, if enabled and owned by an actuator in free physics, it pushes that
 * actuator from its effective face. Survival placements burn charcoal from a one-slot container.
 */
public class EngineState implements Component<ChunkStore>, TickableBlockState {

    public static ComponentType<ChunkStore, EngineState> COMPONENT_TYPE;
    // Live engines keyed by block position.
    public static final ConcurrentHashMap<String, EngineState> REGISTRY = new ConcurrentHashMap<>();

    /** Hytale item ID for the engine's fuel. */
    public static final String FUEL_ITEM_ID = "Ingredient_Charcoal";
    /** Seconds of firing per 1 fuel item consumed. */
    public static final float SECONDS_PER_FUEL = 8f;
    /** Ticks of firing per 1 fuel item consumed (SECONDS_PER_FUEL at 30
     *  ticks per second). */
    public static final int TICKS_PER_FUEL = (int)(SECONDS_PER_FUEL * 30);

    /**
     * Face index 0-5. 5 is the value used when the codec has none and for any rotation index that
     * rotationToFace does not map.
     */
    public int placedFace = 5;
    public volatile boolean enabled = false;
    /** True when the engine fires from its placed face; false flips it to
     *  the opposite face. */
    public volatile boolean forward = true;
    /** Whether this engine was placed in Survival mode. Resolved on the
     *  first tick and persisted. Non-survival engines never consume fuel. */
    public boolean survival = false;
    /** Component type whose presence marks a survival placement; set at
     *  setup time. */
    public static volatile ComponentType<ChunkStore, EngineState> SURVIVAL_COMPONENT_TYPE;
    /** Ticks remaining on the current fuel item's burn. When 0 and survival,
     *  next tick pulls 1 from fuelContainer. */
    public int burnTicksRemaining = 0;
    /**
     * Cleared on every tick past registration and set true only after thrust is applied, so it
     * reports whether this engine fired on its last tick.
     */
    public volatile boolean thrusting = false;
    /**
     * Set by EngineSystem.Cleanup on removal. Once true, tick returns at once, so the instance
     * never puts itself back into REGISTRY.
     */
    volatile boolean removed = false;
    /**
     * Stays (0,0,0) until resolvePosition succeeds. getPosition hands out this same object.
     */
    public Vector3i cachedPosition = new Vector3i(0, 0, 0);
    /** Set true the first time tick() successfully resolves the block
     *  position. */
    private boolean positionResolved = false;
    /** Set true after this engine has been put into REGISTRY by the tick
     *  loop. Tracked separately from {@link #positionResolved}, which is
     *  copied by clone() and persists across registration. */
    private boolean registeredInRegistry = false;

    /**
     * One slot. Only index 0 is read by consumeOneFuel.
     */
    private SimpleItemContainer fuelContainer;

    /**
     * Missing keys fall back to face 5, disabled, forward, not survival and 0 burn ticks. Position
     * and the resolution flags are not saved, so a loaded engine resolves them again on its first
     * tick.
     */
    public static final BuilderCodec<EngineState> CODEC = BuilderCodec.builder(EngineState.class, EngineState::new)
        .append(new KeyedCodec<>("PlacedFace", Codec.LONG, true),
            (s, v) -> s.placedFace = v == null ? 5 : (int) v.longValue(), s -> (long) s.placedFace).add()
        .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, true),
            (s, v) -> s.enabled = v != null && v, s -> s.enabled).add()
        .append(new KeyedCodec<>("Forward", Codec.BOOLEAN, true),
            (s, v) -> s.forward = v == null || v, s -> s.forward).add()
        .append(new KeyedCodec<>("Survival", Codec.BOOLEAN, true),
            (s, v) -> s.survival = v != null && v, s -> s.survival).add()
        .append(new KeyedCodec<>("BurnTicks", Codec.INTEGER, true),
            (s, v) -> s.burnTicksRemaining = v == null ? 0 : v, s -> s.burnTicksRemaining).add()
        .append(new KeyedCodec<>("FuelContainer", SimpleItemContainer.CODEC),
            (s, v) -> s.fuelContainer = v, s -> s.fuelContainer).add()
        .build();

    public EngineState() { this.fuelContainer = new SimpleItemContainer((short) 1); }

    /**
     * Copies persisted state, the cached position and positionResolved, and clones the fuel
     * container. registeredInRegistry, thrusting and removed start at their defaults, so a clone
     * registers itself on its first tick without resolving again.
     */
    private EngineState(EngineState o) {
        this.placedFace = o.placedFace;
        this.enabled = o.enabled;
        this.forward = o.forward;
        this.survival = o.survival;
        this.burnTicksRemaining = o.burnTicksRemaining;
        this.cachedPosition = new Vector3i(o.cachedPosition);
        this.positionResolved = o.positionResolved;
        this.fuelContainer = o.fuelContainer != null
            ? o.fuelContainer.clone()
            : new SimpleItemContainer((short) 1);
    }

    @Override public EngineState clone() { return new EngineState(this); }

    @Override
    public WorldChunk getChunk() { return null; }

    @Override
    public Vector3i getPosition() { return this.cachedPosition; }

    @Override
    public void invalidate() { }

    /** Public read access to the fuel container that the tick consumes from. */
    public ItemContainer getFuelContainer() { return fuelContainer; }

    /** Effective face the engine fires from, accounting for the forward
     *  flag. When forward=false, the placedFace is swapped for its
     *  opposite face. */
    public int effectiveFace() {
        // Faces pair as 0/1, 2/3 and 4/5, and reversing swaps within the pair. Any value outside
        // 0-4, 5 included, maps to 4.
        if (this.forward) return this.placedFace;
        return switch (this.placedFace) {
            case 0 -> 1;
            case 1 -> 0;
            case 2 -> 3;
            case 3 -> 2;
            case 4 -> 5;
            default -> 4;
        };
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> arc,
                     @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> cmd) {
        // Checked before anything else so a removed instance neither ticks nor registers.
        if (this.removed) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;

        // Resolve position + face once.
        if (!this.positionResolved) {
            resolvePosition(store, arc.getReferenceTo(index));
            // Resolution failed, so skip and retry next tick. Survival and face are read only once
            // the position is known.
            if (!positionResolved) return;
            // Cache the survival-mode flag once at first resolution.
            if (SURVIVAL_COMPONENT_TYPE != null) {
                try {
                    // Read each time the position is resolved, including after a load. If the type
                    // is unset or the lookup throws, the saved value stays.
                    this.survival = arc.getComponent(index, SURVIVAL_COMPONENT_TYPE) != null;
                } catch (Throwable ignored) { }
            }
            try {
                WorldChunk chunk = ChunkAccess.getChunk(world,
                    ChunkUtil.indexChunkFromBlock(this.cachedPosition.x, this.cachedPosition.z));
                if (chunk != null) {
                    int rotIdx = chunk.getRotationIndex(
                        this.cachedPosition.x, this.cachedPosition.y, this.cachedPosition.z);
                    // The block's rotation overrides the saved face. If the chunk is not loaded,
                    // the previous face is kept.
                    this.placedFace = rotationToFace(rotIdx);
                }
            } catch (Throwable ignored) { }
        }

        // One-time REGISTRY registration per component instance. Kept outside
        // the positionResolved guard so an instance with an already-resolved
        // position still registers itself.
        if (!this.registeredInRegistry) {
            // Keyed by position, so a later engine at the same key replaces this entry.
            REGISTRY.put(VectorCompat.posKey(this.cachedPosition), this);
            this.registeredInRegistry = true;
        }

        tickProcessing(world);
    }

    /**
     * The push of one tick. RotaryStorageGrid also calls it, by name, while this engine is stored
     * inside a moving group, where no block entity ticks it.
     */
    private void tickProcessing(World world) {
        // Cleared before the enabled check so disabled or idle engines report not thrusting.
        this.thrusting = false;
        if (!this.enabled) return;

        // Thrust only applies when an owning actuator is in free physics;
        // fuel is only drawn in that case.
        LinearActuatorState actuator = LinearActuatorState.findOwnerOf(this.cachedPosition);
        // With no owner, or an owner not in free physics, there is no thrust and no fuel is drawn;
        // the burn timer pauses.
        if (actuator == null || !actuator.isInFreePhysics()) {
            return;
        }

        // Fuel: in survival, charcoal is consumed 1 item per SECONDS_PER_FUEL
        // of firing. Otherwise the engine is free.
        if (this.survival) {
            // A new item is taken only when the timer is out, and this tick already counts against
            // it. One charcoal gives TICKS_PER_FUEL = 8 * 30 = 240 thrusting ticks.
            if (this.burnTicksRemaining <= 0) {
                if (!consumeOneFuel()) return; // empty container → engine off
            }
            this.burnTicksRemaining--;
        }

        actuator.applyThrustFrom(world, this.cachedPosition, effectiveFace());
        this.thrusting = true;

        // Let the engine UI page refresh its display.
        try {
            // Refresh runs only on ticks that thrust. Failures are swallowed so the UI cannot stop
            // the tick.
            EngineUIPage.tickRefresh(this);
        } catch (Throwable ignored) { }
    }

    /** Pull one Charcoal item off the container and arm the burn timer. */
    private boolean consumeOneFuel() {
        // Returns false and leaves the timer at 0 for an empty slot or any item other than
        // FUEL_ITEM_ID. A stack of 1 empties the slot; otherwise it becomes a new stack of q-1,
        // e.g. 5 becomes 4.
        ItemStack stack = fuelContainer.getItemStack((short) 0);
        if (stack == null || stack.isEmpty() || !FUEL_ITEM_ID.equals(stack.getItemId())) return false;
        int q = stack.getQuantity();
        if (q <= 1) {
            fuelContainer.setItemStackForSlot((short) 0, ItemStack.EMPTY);
        } else {
            fuelContainer.setItemStackForSlot((short) 0,
                new ItemStack(FUEL_ITEM_ID, q - 1, null));
        }
        this.burnTicksRemaining = TICKS_PER_FUEL;
        return true;
    }

    /**
     * Rotation indices 1-5 map to faces 0, 4, 1, 2, 3. Index 0 and anything else map to face 5.
     */
    private static int rotationToFace(int rotIdx) {
        // Rotation indices map to the placed face.
        return switch (rotIdx) {
            case 1 -> 0;
            case 2 -> 4;
            case 3 -> 1;
            case 4 -> 2;
            case 5 -> 3;
            default -> 5;
        };
    }

    /**
     * On any failure positionResolved stays false, so tick tries again next time.
     */
    private void resolvePosition(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        try {
            ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType =
                BlockModule.BlockStateInfo.getComponentType();
            BlockModule.BlockStateInfo bsi = store.getComponent(myRef, bsiType);
            if (bsi == null) return;
            Vector3i pos = new Vector3i();
            if (bsi.fillWorldPos(store, pos)) {
                this.cachedPosition = pos;
                this.positionResolved = true;
                // Registration is handled by the tick loop (gated on its own
                // registeredInRegistry flag), not here.
            }
        } catch (Throwable ignored) { }
    }
}
