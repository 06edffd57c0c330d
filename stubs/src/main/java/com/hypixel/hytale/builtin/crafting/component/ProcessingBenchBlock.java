// Stand-in for the game server's processing bench state (a furnace): input, fuel and output slots.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.UUID;

/**
 * Joins input, fuel and output containers into one combined container beside an active flag;
 * setActive stores only the flag, updateFuelValues does nothing, and clone rebuilds the combined
 * container from cloned slots.
 */
public class ProcessingBenchBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ProcessingBenchBlock> TYPE = new ComponentType<>(ProcessingBenchBlock.class);

    private SimpleItemContainer input = new SimpleItemContainer((short) 1);
    private SimpleItemContainer fuel = new SimpleItemContainer((short) 1);
    private SimpleItemContainer output = new SimpleItemContainer((short) 1);
    private CombinedItemContainer itemContainer = new CombinedItemContainer(input, fuel, output);
    private boolean active;

    public static ComponentType<ChunkStore, ProcessingBenchBlock> getComponentType() { return TYPE; }

    public CombinedItemContainer getItemContainer() { return itemContainer; }
    public boolean isActive() { return active; }
    public void setActive(boolean active, BenchBlock bench, com.hypixel.hytale.server.core.modules.block.BlockModule.BlockStateInfo info) { this.active = active; }

    /** Tells the open windows how much fuel is left (the stand-in's windows show the slots). */
    public void updateFuelValues(Map<UUID, BenchWindow> windows) {}

    @Override
    public ProcessingBenchBlock clone() {
        ProcessingBenchBlock c = new ProcessingBenchBlock();
        c.input = input.clone(); c.fuel = fuel.clone(); c.output = output.clone();
        c.itemContainer = new CombinedItemContainer(c.input, c.fuel, c.output);
        c.active = active;
        return c;
    }

    @Override public String toString() { return "slots=" + itemContainer + " active=" + active; }
}
