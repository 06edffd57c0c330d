/*
 * Ticks every GenericFluidTankState in the chunk store by delegating to the tank's own tick,
 * scheduled after fluid ticking and before chunk block ticking. The nested Cleanup system reacts
 * when a tank's holder is removed. It first resets the block's visual state to Off, then flags the
 * tank as removed and unregisters it from FluidNetwork at its position. The visual reset is best
 * effort: any failure in it is swallowed, so the flag and unregistration still happen.
 */
package com.NordeVo.PhosphorTech.blocks;

import com.NordeVo.PhosphorTech.fluid.FluidNetwork;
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

public class GenericFluidTankSystem extends EntityTickingSystem<ChunkStore> {

	@Nonnull
	private final ComponentType<ChunkStore, GenericFluidTankState> componentType;
	/**
	 * Static, immutable set shared by all instances and returned unchanged from getDependencies.
	 */
	@Nonnull
	private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
			// Run after FluidSystems.Ticking.
			new SystemDependency(Order.AFTER, FluidSystems.Ticking.class),
			// Run before ChunkBlockTickSystem.
			new SystemDependency(Order.BEFORE, ChunkBlockTickSystem.Ticking.class));

	public GenericFluidTankSystem(ComponentType<ChunkStore, GenericFluidTankState> componentType) {
		this.componentType = componentType;
	}

	public void tick(float dt, int index,
			@Nonnull ArchetypeChunk<ChunkStore> archetypeChunk, @Nonnull Store<ChunkStore> store,
			@Nonnull CommandBuffer<ChunkStore> commandBuffer) {
		GenericFluidTankState tank = archetypeChunk.getComponent(index, this.componentType);
		// Visits are already limited to entities with this component, so the check only skips a
		// missing one before the tank's own tick runs.
		if (tank != null) {
			tank.tick(dt, index, archetypeChunk, store, commandBuffer);
		}
	}

	@Nonnull
	@Override
	public Query<ChunkStore> getQuery() {
		// The component type doubles as the query, so both this system and Cleanup match exactly
		// the entities carrying a GenericFluidTankState.
		return this.componentType;
	}

	@Nonnull
	@Override
	public Set<Dependency<ChunkStore>> getDependencies() {
		return DEPENDENCIES;
	}

	public static class Cleanup extends HolderSystem<ChunkStore> {

		private final ComponentType<ChunkStore, GenericFluidTankState> componentType;

		public Cleanup(ComponentType<ChunkStore, GenericFluidTankState> componentType) {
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
			GenericFluidTankState tank =
					holder.getComponent(this.componentType);
			if (tank != null) {
				// Clean up block-state side-effects before unregistering.
				try {
					// Without a world there is no block to reset, so only the flag and
					// unregistration below run.
					World world = store.getExternalData().getWorld();
					if (world != null) {
						// Reset the block state to Off.
						BlockAnimator.applyBlockState(world, tank.getPosition(), "Off");
					}
				} catch (Throwable ignored) { }
				// Runs after the visual reset and before unregistration, for every removal reason,
				// marking the instance for any code still holding a reference to it.
				tank.removed = true;
				// Passes both the position and this instance rather than the position alone.
				FluidNetwork.unregisterExact(tank.getPosition(), tank);
			}
		}

		@Nonnull
		@Override
		public Query<ChunkStore> getQuery() {
			return this.componentType;
		}
	}
}
