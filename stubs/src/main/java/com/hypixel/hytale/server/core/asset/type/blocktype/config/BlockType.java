// Stand-in for the game server's block type asset: its id, the block-state component it carries
// (by component id), and the root interaction each interaction type runs. Index 0 is Empty.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.protocol.InteractionType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BlockType {
    private static final BlockTypeAssetMap<String, BlockType> ASSETS = new BlockTypeAssetMap<>();

    public static final BlockType EMPTY = register(new BlockType("Empty", List.of()));

    private final String id;
    private final List<String> stateComponentIds;
    private final Map<InteractionType, String> interactions = new EnumMap<>(InteractionType.class);

    public BlockType(String id, List<String> stateComponentIds) {
        this.id = id;
        this.stateComponentIds = stateComponentIds;
    }

    public static BlockType register(BlockType type) { ASSETS.put(type.id, type); return type; }

    public static BlockTypeAssetMap<String, BlockType> getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    /** The ids of the block-state components a placed block of this type carries. */
    public List<String> getStateComponentIds() { return stateComponentIds; }

    public Map<InteractionType, String> getInteractions() { return interactions; }

    /** The stand-in's block types carry no gathering data: a broken block drops itself. */
    public BlockGathering getGathering() { return null; }

    /** The stand-in's block types carry no model animation. */
    public String getCustomModelAnimation() { return null; }

    @Override public String toString() { return id; }
}
