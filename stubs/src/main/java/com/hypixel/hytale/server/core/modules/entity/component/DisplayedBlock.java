// Stand-in for the game server's block display of an entity: the entity shows a block type.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Holds a block type id that can be replaced; clone copies the id.
 */
public class DisplayedBlock implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DisplayedBlock> TYPE = new ComponentType<>(DisplayedBlock.class);

    private String blockTypeId;

    public DisplayedBlock(String blockTypeId) { this.blockTypeId = blockTypeId; }

    public static ComponentType<EntityStore, DisplayedBlock> getComponentType() { return TYPE; }

    public String getBlockTypeId() { return blockTypeId; }
    public void setBlockTypeId(String blockTypeId) { this.blockTypeId = blockTypeId; }

    @Override
    public DisplayedBlock clone() { return new DisplayedBlock(blockTypeId); }

    @Override public String toString() { return "shows " + blockTypeId; }
}
