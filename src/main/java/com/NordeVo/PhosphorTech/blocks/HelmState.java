package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Per-block component for helm blocks.
 *
 * Two roles:
 * <ol>
 *   <li><b>Owner binding</b> — ownerKey, persisted via CODEC.</li>
 *
 *   <li><b>Session state</b> — driver and anchor references, set when a
 *       player takes the helm and cleared on exit. Not persisted.</li>
 * </ol>
 */
public final class HelmState implements Component<ChunkStore> {

    /**
     * The only persisted field. The codec maps a missing value to "", so it is not null after
     * load.
     */
    public String ownerKey = "";

	@Override public HelmState clone() { return new HelmState(this); }

	public HelmState() { }

	/** Session state. Volatile because it may be read and written from
	 *  different threads. */
	public volatile Ref<ChunkStore>  blockRef;
	public volatile Ref<EntityStore> visualEntityRef;
	/** The seated player's entity. */
	public volatile Ref<EntityStore> driverEntityRef;
	public volatile PlayerRef driverPlayerRef;
	/**
	 * Cleared by clearDriver but left alone by setDriver.
	 */
	public volatile Ref<EntityStore> anchorEntityRef;
	/** Per-axis local offset stored as three independent values. */
	public volatile int localDx, localDy, localDz;
	/** Captured anchor base X. NaN = unset; reset whenever the driver
	 *  changes. */
	public volatile double anchorBaseX = Double.NaN;
	/** Captured anchor base Z, companion to {@link #anchorBaseX}. */
	public volatile double anchorBaseZ;
	/** Last-toggle wall clock for debounce. */
	public volatile long     lastToggleMs = 0L;

	/** True while a valid driver entity is seated in the helm. */
	public boolean isOccupied() {
		// A reference that is no longer valid counts as empty, not just a null one.
		return driverEntityRef != null && driverEntityRef.isValid();
	}

	/** Copy constructor used by {@link #clone()} — copies ownerKey only;
	 *  session fields start at their defaults. */
	public HelmState(HelmState other) {
		this.ownerKey = other.ownerKey;
	}

	/** Set driver info and reset the captured anchor base. */
	public void setDriver(
		Ref<EntityStore> entRef,
		PlayerRef playerRef)
	{
		this.driverEntityRef = entRef;
		this.driverPlayerRef = playerRef;
		// Only X is reset. NaN in X alone marks the captured base as unset; Z keeps its old value.
		this.anchorBaseX = Double.NaN;
	}

	public void clearDriver() {
		// Ends a session. blockRef, visualEntityRef, the offsets and lastToggleMs are not touched.
		this.driverEntityRef  = null;
		this.driverPlayerRef  = null;
		this.anchorEntityRef  = null;
		this.anchorBaseX      = Double.NaN;
	}

	/** Per-block key in the REGISTRY map. */
	public static String posKey(Vector3i pos) {
		// Same key format as EngineState.REGISTRY, since both go through VectorCompat.posKey.
		return VectorCompat.posKey(pos);
	}

	// ─── CODEC — persisted owner ────────────────────────────────────

	public static final BuilderCodec<HelmState> CODEC =
		BuilderCodec.builder(HelmState.class, HelmState::new)
			.append(new KeyedCodec<>("OwnerKey", Codec.STRING, true),
				(s, k) -> s.ownerKey = (k == null) ? "" : k, s -> s.ownerKey)
			.add()
			.build();

	// ─── REGISTRY ──────────────────────────────────────────────────

	/** Live HelmStates indexed by block position. */
	public static final ConcurrentHashMap<String, HelmState> REGISTRY = new ConcurrentHashMap<>();

	/** Component type handle, set in setup. */
	public static ComponentType COMPONENT_TYPE;
}
