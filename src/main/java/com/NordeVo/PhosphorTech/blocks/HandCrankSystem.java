/*
 * Ticks every HandCrankState in the chunk store through the crank's own tick, ordered after fluid
 * ticking and before chunk block ticking. When a crank's holder is removed, the nested Cleanup
 * system resets the block to its Off state, flags the crank as removed and unregisters it from
 * GearNetwork at its position. Only for removals other than a chunk unload does it also report the
 * node to GearNetwork as permanently removed. An unloaded crank therefore leaves the live registry
 * without being reported as permanently removed.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.hypixel.hytale.builtin.blocktick.system.ChunkBlockTickSystem;
import com.hypixel.hytale.builtin.fluid.FluidSystems;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;

import javax.annotation.Nonnull;

public class HandCrankSystem extends EntityTickingSystem<ChunkStore> {

	@Nonnull
	private final ComponentType<ChunkStore, HandCrankState> componentType;

	/**
	 * The same ordering pair the engine and fluid tank systems use: after FluidSystems.Ticking and
	 * before ChunkBlockTickSystem.Ticking.
	 */
	@Nonnull
	private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
		new SystemDependency(Order.AFTER, FluidSystems.Ticking.class),
		new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class));

	public HandCrankSystem(ComponentType<ChunkStore, HandCrankState> componentType) {
		this.componentType = componentType;
	}

	@Override
	public void tick(float dt, int index,
			@Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
			@Nonnull Store<ChunkStore> store,
			@Nonnull CommandBuffer<ChunkStore> commandBuffer) {
		HandCrankState crank = archetypeChunk.getComponent(index, this.componentType);
		// The query already restricts visits to crank entities, so this only skips an index whose
		// component is missing.
		if (crank != null) {
			crank.tick(dt, index, archetypeChunk, store, commandBuffer);
		}
	}

	@Nonnull
	@Override
	public Set<Dependency<ChunkStore>> getDependencies() {
		return DEPENDENCIES;
	}

	@Nonnull
	@Override
	public Query<ChunkStore> getQuery() {
		return this.componentType;
	}

	public static class Cleanup extends HolderSystem<ChunkStore> {

		private final ComponentType<ChunkStore, HandCrankState> componentType;

		public Cleanup(ComponentType<ChunkStore, HandCrankState> componentType) {
			this.componentType = componentType;
		}

		@Override
		public void onEntityAdd(@Nonnull Holder<ChunkStore> holder,
				@Nonnull AddReason reason, @Nonnull Store<ChunkStore> store) {
			// No-op on add.
		}

		@Override
		public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder,
				@Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store) {
			HandCrankState crank =
					holder.getComponent(this.componentType);
			if (crank != null) {
				// The world is looked up in its own try block, so a failed lookup leaves it null
				// and the rest of the cleanup still runs. A null world skips the Off reset but is
				// still passed to onNodePermanentlyRemoved below.
				World world = null;
				try { world = store.getExternalData().getWorld(); } catch (Throwable ignored) { }
				try {
					if (world != null) BlockAnimator.applyBlockState(world, crank.getPosition(), "Off");
				} catch (Throwable ignored) { }
				// The flag and the unregistration happen for every removal reason, including
				// UNLOAD.
				crank.removed = true;
				GearNetwork.unregisterExact(crank.getPosition(), crank);
				// Only notify the network of a permanent removal, not of a
				// chunk unload.
				if (reason != RemoveReason.UNLOAD) {
					// Runs after unregisterExact, so the crank is already out of the network's
					// registry when the permanent-removal notice is sent. The world argument can
					// be null here if the lookup above failed.
					GearNetwork.onNodePermanentlyRemoved(
							crank.getPosition(), world);
				}
			}
		}

		@Nonnull
		@Override
		public Query<ChunkStore> getQuery() {
			// As in the ticking system, the component type itself is the query, so cleanup fires
			// only for holders that carry a HandCrankState.
			return this.componentType;
		}
	}
}
