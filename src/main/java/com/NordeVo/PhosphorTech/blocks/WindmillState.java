package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.EnergyUnits;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.mechanical.JouleProvider;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

/**
 * WindmillState — attached to Windmill block entities.
 *
 * <p>A joule source on the gear network. WindmillSystem ticks it: once its position is resolved
 * it is registered with GearNetwork, and each tick it generates (above y=100) it adds one tick's
 * joules to its buffer and offers the buffer to the network.
 */
public class WindmillState implements Component<ChunkStore>, JouleProvider {

    /**
     * The component type this state is stored under.
     */
    public static ComponentType<ChunkStore, WindmillState> COMPONENT_TYPE;

    /** Spin speed handed to the network while generating; 1.0 is the speed receivers assume. */
    public static final double SPEED = 1.0;
    /** Joules made per generating tick: 10 CF, i.e. 3 J per second at 30 ticks per second. */
    public static final double JOULES_PER_TICK = 10 * EnergyUnits.JOULES_PER_CF;
    /** Buffer size, the same as the bore's: four bore breaks worth. */
    public static final double JOULE_CAPACITY = 16.0;

    // ── Persisted fields ──
    public double joulesStored = 0.0;

    /** Not persisted. 0 until the windmill has generated. */
    private volatile double speed = 0.0;

    /**
     * Not persisted. WindmillSystem.Cleanup sets it so that any later tick returns at once.
     */
    public volatile boolean removed = false;

    /**
     * Stays (0,0,0) until the position resolves, and getPosition returns it even before then.
     */
    public Vector3i cachedPosition = new Vector3i(0, 0, 0);
    /** The world the windmill pushes into; cached on resolution. */
    private volatile World cachedWorld = null;
    private boolean positionResolved = false;

    /**
     * The only key is optional; a missing JoulesStored loads as 0.
     */
    public static final BuilderCodec<WindmillState> CODEC = BuilderCodec.builder(WindmillState.class, WindmillState::new)
        .append(new KeyedCodec<>("JoulesStored", Codec.DOUBLE, true),
            (s, v) -> s.joulesStored = v == null ? 0.0 : v, s -> s.joulesStored)
        .add()
        .build();

    // ── Constructor / clone ──

    public WindmillState() { super(); }

    /**
     * Only persisted fields are copied, so a clone resolves and registers itself again.
     */
    private WindmillState(WindmillState o) {
        this.joulesStored = o.joulesStored;
    }

    @Override
    public WindmillState clone() { return new WindmillState(this); }

    public Vector3i getPosition() { return this.cachedPosition; }

    // ── Tick steps, called by WindmillSystem ──

    /**
     * Resolves the position on first success and registers with GearNetwork right then. Returns
     * true once the windmill may generate; false while removed or unresolved, in which case the
     * next tick tries again.
     */
    public boolean resolve(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        if (removed) return false;
        World world = store.getExternalData().getWorld();
        if (world == null) return false;
        cachedWorld = world;

        if (!positionResolved) {
            resolvePosition(store, myRef);
            if (!positionResolved) return false;
            GearNetwork.register(cachedPosition, this, world);
        }
        return true;
    }

    /**
     * Adds one tick's joules, capped at the capacity, and offers the whole buffer to the network,
     * which takes what its receivers accept through extractJoules.
     */
    public void generateJoules() {
        World world = cachedWorld;
        if (world == null) return;
        joulesStored = Math.min(JOULE_CAPACITY, joulesStored + JOULES_PER_TICK);
        speed = SPEED;
        GearNetwork.pushFromProvider(cachedPosition, this, joulesStored, world);
    }

    // ── JouleProvider ──

    @Override public double getJoulesStored()   { return joulesStored; }
    @Override public double getJoulesCapacity() { return JOULE_CAPACITY; }
    @Override public double getSpeed()          { return speed; }

    @Override
    public double extractJoules(double maxExtract, boolean simulate) {
        // At most what is stored; a simulated call leaves the buffer untouched.
        double actual = Math.min(joulesStored, maxExtract);
        if (!simulate) joulesStored -= actual;
        return actual;
    }

    /**
     * On any failure, including a thrown exception, positionResolved stays false so the next tick
     * tries again.
     */
    private void resolvePosition(Store<ChunkStore> store, Ref<ChunkStore> myRef) {
        try {
            ComponentType<ChunkStore, BlockModule.BlockStateInfo> bsiType = BlockModule.BlockStateInfo.getComponentType();
            BlockModule.BlockStateInfo bsi = store.getComponent(myRef, bsiType);
            if (bsi == null) return;
            // A fresh vector is filled and assigned only on success, so a failed fill never
            // changes cachedPosition.
            Vector3i pos = new Vector3i();
            if (bsi.fillWorldPos(store, pos)) {
                this.cachedPosition   = pos;
                this.positionResolved = true;
            }
        } catch (Throwable ignored) {}
    }
}
