// Stand-in for the game server's window on a container block: valid while that block stands at its position.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ContainerBlockWindow implements Window {
    protected final int x, y, z, rotation;
    protected final BlockType blockType;
    protected final ItemContainer itemContainer;
    private final List<Consumer<ContainerBlockWindow>> closeListeners = new ArrayList<>();

    public ContainerBlockWindow(int x, int y, int z, int rotation, BlockType blockType, ItemContainer itemContainer) {
        this.x = x; this.y = y; this.z = z; this.rotation = rotation;
        this.blockType = blockType;
        this.itemContainer = itemContainer;
    }

    public ItemContainer getItemContainer() { return itemContainer; }

    public void registerCloseEvent(Consumer<ContainerBlockWindow> listener) { closeListeners.add(listener); }

    @Override
    public boolean isStillValid() {
        WorldChunk chunk = Universe.get().getDefaultWorld().getChunkIfInMemory(
                com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(x, z));
        return chunk != null && chunk.getBlockType(x, y, z) == blockType;
    }

    @Override
    public void close() { for (Consumer<ContainerBlockWindow> l : List.copyOf(closeListeners)) l.accept(this); }

    @Override
    public String describe() { return blockType.getId() + " at (" + x + ", " + y + ", " + z + "): " + itemContainer; }
}
