/*
 * Sets up the plugin's block machines, interactions and commands on the server, and shuts down its
 * worker threads at the end. setup registers each block-state component and stores the returned
 * type in that state's static COMPONENT_TYPE field before building the systems, which take that
 * type as their query. It then adds one ticking system for work that lives in static managers, one
 * entity-store system, and the interaction codecs by id. It also maps shadow block types to the
 * interaction that runs when a captured copy is used, and registers four commands. shutdown tells
 * the linear actuators to stop first, then the two physics threads.
 */
package com.NordeVo.PhosphorTech;

import com.NordeVo.PhosphorTech.blocks.BallastState;
import com.NordeVo.PhosphorTech.blocks.BallastSystem;
import com.NordeVo.PhosphorTech.blocks.BalloonState;
import com.NordeVo.PhosphorTech.blocks.BalloonSystem;
import com.NordeVo.PhosphorTech.blocks.BoreState;
import com.NordeVo.PhosphorTech.blocks.BoreSystem;
import com.NordeVo.PhosphorTech.blocks.CaptureCrateState;
import com.NordeVo.PhosphorTech.blocks.CaptureCrateSystem;
import com.NordeVo.PhosphorTech.blocks.CaptureGroupBreakSystem;
import com.NordeVo.PhosphorTech.blocks.EngineState;
import com.NordeVo.PhosphorTech.blocks.EngineSystem;
import com.NordeVo.PhosphorTech.blocks.HelmState;
import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.blocks.LinearActuatorSystem;
import com.NordeVo.PhosphorTech.blocks.RotaryPivotState;
import com.NordeVo.PhosphorTech.blocks.RotaryPivotSystem;
import com.NordeVo.PhosphorTech.blocks.SeatState;
import com.NordeVo.PhosphorTech.blocks.SeatSystem;
import com.NordeVo.PhosphorTech.blocks.ThrusterState;
import com.NordeVo.PhosphorTech.blocks.ThrusterSystem;
import com.NordeVo.PhosphorTech.blocks.WindmillState;
import com.NordeVo.PhosphorTech.commands.AdhesiveCleanCommand;
import com.NordeVo.PhosphorTech.commands.EntityCleanCommand;
import com.NordeVo.PhosphorTech.commands.SpawnPhysicsBlocksCommand;
import com.NordeVo.PhosphorTech.commands.SpawnPhysicsCubeCommand;
import com.NordeVo.PhosphorTech.interactions.CaptureCrateInteraction;
import com.NordeVo.PhosphorTech.interactions.OpenEngineInteraction;
import com.NordeVo.PhosphorTech.interactions.OpenLinearActuatorInteraction;
import com.NordeVo.PhosphorTech.interactions.OpenRotaryPivotInteraction;
import com.NordeVo.PhosphorTech.interactions.OpenVanillaChestInteraction;
import com.NordeVo.PhosphorTech.interactions.OpenVanillaFurnaceInteraction;
import com.NordeVo.PhosphorTech.interactions.OpenWindmillInteraction;
import com.NordeVo.PhosphorTech.interactions.RotaryPlaceholderInteraction;
import com.NordeVo.PhosphorTech.interactions.RotaryVisualBlockProxyInteraction;
import com.NordeVo.PhosphorTech.interactions.SeatInteraction;
import com.NordeVo.PhosphorTech.interactions.ThrusterInteraction;
import com.NordeVo.PhosphorTech.mechanical.GearNetworkChunkLoader;
import com.NordeVo.PhosphorTech.physics.FreePhysicsClusterManager;
import com.NordeVo.PhosphorTech.physics.FreePhysicsThread;
import com.NordeVo.PhosphorTech.physics.IndependentPhysicsThread;
import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.NordeVo.PhosphorTech.systems.WindmillSystem;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.plugin.InteractionRegistry;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * The plugin: registers the block states with their systems, the interactions, the commands and
 * the tick hook of the static tickers.
 */
public class PhosphorTech extends JavaPlugin {

    /**
     * The constructor only passes init to JavaPlugin; all registration waits for setup.
     */
    public PhosphorTech(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Block states live on the chunk store. Each registerComponent call returns the type that
        // later lookups and queries need.
        ComponentRegistry<ChunkStore> chunk = getChunkStoreRegistry();

        // The type must be assigned before the next two lines run, because both systems take it as
        // their query and component lookup.
        LinearActuatorState.COMPONENT_TYPE = chunk.registerComponent(LinearActuatorState.class, "LinearActuator", LinearActuatorState.CODEC);
        // The ticker calls LinearActuatorState::tick for every chunk-store entity carrying this
        // component. It runs after fluid ticking and before chunk block ticking.
        chunk.registerSystem(new LinearActuatorSystem(LinearActuatorState.COMPONENT_TYPE));
        // On any removal, unload included, the Cleanup marks the state removed and invalidates it.
        chunk.registerSystem(new LinearActuatorSystem.Cleanup(LinearActuatorState.COMPONENT_TYPE));

        RotaryPivotState.COMPONENT_TYPE = chunk.registerComponent(RotaryPivotState.class, "RotaryPivot", RotaryPivotState.CODEC);
        chunk.registerSystem(new RotaryPivotSystem(RotaryPivotState.COMPONENT_TYPE));
        chunk.registerSystem(new RotaryPivotSystem.Cleanup(RotaryPivotState.COMPONENT_TYPE));

        // A bore follows the same pattern. Its Cleanup sets removed before invalidating, so a tick
        // already queued on that instance returns early.
        BoreState.COMPONENT_TYPE = chunk.registerComponent(BoreState.class, "Bore", BoreState.CODEC);
        chunk.registerSystem(new BoreSystem(BoreState.COMPONENT_TYPE));
        chunk.registerSystem(new BoreSystem.Cleanup(BoreState.COMPONENT_TYPE));

        // Its presence beside the engine's own state marks a survival placement. Registered first,
        // so that code walking a block's components meets the engine's own state last.
        EngineState.SURVIVAL_COMPONENT_TYPE = chunk.registerComponent(EngineState.class, "EngineSurvival", EngineState.CODEC);
        // Only this second type goes to the system and Cleanup below, so the survival type on its
        // own is never ticked or cleaned by them.
        EngineState.COMPONENT_TYPE = chunk.registerComponent(EngineState.class, "Engine", EngineState.CODEC);
        chunk.registerSystem(new EngineSystem(EngineState.COMPONENT_TYPE));
        chunk.registerSystem(new EngineSystem.Cleanup(EngineState.COMPONENT_TYPE));

        ThrusterState.COMPONENT_TYPE = chunk.registerComponent(ThrusterState.class, "Thruster", ThrusterState.CODEC);
        chunk.registerSystem(new ThrusterSystem(ThrusterState.COMPONENT_TYPE));
        chunk.registerSystem(new ThrusterSystem.Cleanup(ThrusterState.COMPONENT_TYPE));

        BallastState.COMPONENT_TYPE = chunk.registerComponent(BallastState.class, "Ballast", BallastState.CODEC);
        chunk.registerSystem(new BallastSystem(BallastState.COMPONENT_TYPE));
        chunk.registerSystem(new BallastSystem.Cleanup(BallastState.COMPONENT_TYPE));

        BalloonState.COMPONENT_TYPE = chunk.registerComponent(BalloonState.class, "Balloon", BalloonState.CODEC);
        chunk.registerSystem(new BalloonSystem(BalloonState.COMPONENT_TYPE));
        chunk.registerSystem(new BalloonSystem.Cleanup(BalloonState.COMPONENT_TYPE));

        // The crate's Cleanup removes the crate's REGISTRY entry under the key built from its
        // cached position.
        CaptureCrateState.COMPONENT_TYPE = chunk.registerComponent(CaptureCrateState.class, "CaptureCrate", CaptureCrateState.CODEC);
        chunk.registerSystem(new CaptureCrateSystem(CaptureCrateState.COMPONENT_TYPE));
        chunk.registerSystem(new CaptureCrateSystem.Cleanup(CaptureCrateState.COMPONENT_TYPE));

        SeatState.COMPONENT_TYPE = chunk.registerComponent(SeatState.class, "Seat", SeatState.CODEC);
        chunk.registerSystem(new SeatSystem(SeatState.COMPONENT_TYPE));
        chunk.registerSystem(new SeatSystem.Cleanup(SeatState.COMPONENT_TYPE));

        WindmillState.COMPONENT_TYPE = chunk.registerComponent(WindmillState.class, "Windmill", WindmillState.CODEC);
        chunk.registerSystem(new WindmillSystem(WindmillState.COMPONENT_TYPE));
        chunk.registerSystem(new WindmillSystem.Cleanup(WindmillState.COMPONENT_TYPE));

        // Helm gets a type and codec but no system, so nothing registered here ticks or cleans it.
        HelmState.COMPONENT_TYPE = chunk.registerComponent(HelmState.class, "Helm", HelmState.CODEC);

        // The static tickers: free-physics clusters and the gear network's chunk heartbeat. The
        // first tick also loads the storage grid's chunk, where moving groups keep their blocks.
        chunk.registerSystem(new TickingSystem<ChunkStore>() {
            // This is per-instance state of the one anonymous system. It is false only until the
            // first tick.
            private boolean storageReady;

            // A TickingSystem runs once per store tick, not once per entity, so the calls below
            // run once per tick however many blocks exist.
            @Override
            public void tick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
                if (!storageReady) {
                    // The flag is set before prewarmChunk runs, so if prewarmChunk throws, it is
                    // not tried again on later ticks.
                    storageReady = true;
                    RotaryStorageGrid.prewarmChunk(store.getExternalData().getWorld());
                }
                // The frame time and the whole chunk store go to the cluster manager on every
                // tick, after the prewarm.
                FreePhysicsClusterManager.maybeTick(dt, store);
                // The world comes from the store's external data, the same world used for the
                // prewarm.
                GearNetworkChunkLoader.heartbeatTick(store.getExternalData().getWorld());
            }
        });

        // This system goes on the entity store, not the chunk store, since it acts on entities.
        getEntityStoreRegistry().registerSystem(new CaptureGroupBreakSystem());

        // Each string id below is bound to the codec that builds that interaction from its
        // configuration.
        InteractionRegistry interactions = getInteractionRegistry();
        interactions.register("OpenLinearActuator", OpenLinearActuatorInteraction.CODEC);
        interactions.register("OpenRotaryPivot", OpenRotaryPivotInteraction.CODEC);
        interactions.register("OpenEngine", OpenEngineInteraction.CODEC);
        interactions.register("Thruster", ThrusterInteraction.CODEC);
        interactions.register("CaptureCrate", CaptureCrateInteraction.CODEC);
        interactions.register("Seat", SeatInteraction.CODEC);
        interactions.register("OpenWindmill", OpenWindmillInteraction.CODEC);
        interactions.register("RotaryPlaceholder", RotaryPlaceholderInteraction.CODEC);
        // spawnBlockVisual sets this same constant as the Use interaction of usable visuals. Using
        // a visual therefore resolves to this registration.
        interactions.register(RotaryVisualBlockProxyInteraction.ROOT_INTERACTION_ID, RotaryVisualBlockProxyInteraction.CODEC);

        // Blocks inside a moving group are used through these: chests and furnaces open their
        // windows, an engine its page, a thruster pushes.
        ShadowBlockRegistry.registerInteractor("Furniture_Crude_Chest_Small", OpenVanillaChestInteraction.INSTANCE);
        // The furnace and chest share a single INSTANCE each. The engine and thruster entries
        // below get new objects.
        ShadowBlockRegistry.registerInteractor("Bench_Furnace", OpenVanillaFurnaceInteraction.INSTANCE);
        // Both engine block ids map to the engine page, each through its own OpenEngineInteraction
        // instance.
        ShadowBlockRegistry.registerInteractor("Engine", new OpenEngineInteraction());
        ShadowBlockRegistry.registerInteractor("Engine_Survival", new OpenEngineInteraction());
        // Using a captured thruster runs the same interaction type registered above under
        // "Thruster".
        ShadowBlockRegistry.registerInteractor("Thruster", new ThrusterInteraction());

        // Each command object is registered once and lives as long as the plugin.
        getCommandRegistry().registerCommand(new SpawnPhysicsCubeCommand());
        getCommandRegistry().registerCommand(new SpawnPhysicsBlocksCommand());
        getCommandRegistry().registerCommand(new EntityCleanCommand());
        getCommandRegistry().registerCommand(new AdhesiveCleanCommand());
    }

    @Override
    protected void shutdown() {
        // Captured blocks go back before the worker threads end.
        LinearActuatorState.shutdownAll();
        // The free-physics thread stops before the independent physics thread, in the order
        // written here.
        FreePhysicsThread.shutdown();
        IndependentPhysicsThread.shutdown();
    }
}
