// Stand-in for the game server's container block state (a chest): its items and the windows open on it, by player.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerBlockWindow;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds an 18-slot container and a per-player map of open windows; clone copies the container but
 * starts with no windows.
 */
public class ItemContainerBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>(ItemContainerBlock.class);

    private SimpleItemContainer itemContainer = new SimpleItemContainer((short) 18);
    private final Map<UUID, ContainerBlockWindow> windows = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() { return TYPE; }

    public SimpleItemContainer getItemContainer() { return itemContainer; }
    public Map<UUID, ContainerBlockWindow> getWindows() { return windows; }

    @Override
    public ItemContainerBlock clone() {
        ItemContainerBlock c = new ItemContainerBlock();
        c.itemContainer = itemContainer.clone();
        return c;
    }

    @Override public String toString() { return "items=" + itemContainer; }
}
