// Stand-in for the game server's processing bench window, showing the bench's slots.
package com.hypixel.hytale.builtin.crafting.window;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;

public class ProcessingBenchWindow extends BenchWindow {
    private final ProcessingBenchBlock bench;
    private final BlockType blockType;
    private final int x, y, z;

    public ProcessingBenchWindow(ProcessingBenchBlock bench, BenchBlock benchBlock, BlockModule.BlockStateInfo info,
                                 int x, int y, int z, int rotation, BlockType blockType) {
        this.bench = bench;
        this.blockType = blockType;
        this.x = x; this.y = y; this.z = z;
    }

    @Override
    public String describe() {
        return (blockType != null ? blockType.getId() : "bench") + " at (" + x + ", " + y + ", " + z + "): " + bench.getItemContainer();
    }
}
