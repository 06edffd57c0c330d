// Stand-in for the game server's block state that holds an item container (the container a
// player opens on the block).
package com.hypixel.hytale.server.core.universe.world.meta.state;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public interface ItemContainerBlockState {
    ItemContainer getItemContainer();
}
