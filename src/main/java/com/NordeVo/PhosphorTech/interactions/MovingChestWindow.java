package com.NordeVo.PhosphorTech.interactions;

import com.NordeVo.PhosphorTech.rotary.RotaryStorageGrid;
import com.NordeVo.PhosphorTech.rotary.ShadowBlockRegistry;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerBlockWindow;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import org.joml.Vector3i;

/**
 * Chest window that stays open while the chest's block is away from its cell, held in the
 * storage grid or captured by a moving group.
 */
public class MovingChestWindow extends ContainerBlockWindow {

    /** Storage-grid slot holding the chest, or -1 when it stands in the world. */
    private final int slot;
    /** The chest's own cell, where its group will put it back. */
    private final Vector3i windowPos;

    public MovingChestWindow(int x, int y, int z, int rotation, BlockType blockType,
                             ItemContainer itemContainer, int slot, Vector3i windowPos) {
        super(x, y, z, rotation, blockType, itemContainer);
        this.slot = slot;
        this.windowPos = windowPos;
    }

    @Override
    public boolean isStillValid() {
        return (slot >= 0 && RotaryStorageGrid.getOriginForSlot(slot) != null)
                || ShadowBlockRegistry.getCaptured(windowPos.x, windowPos.y, windowPos.z) != null
                || super.isStillValid();
    }
}
