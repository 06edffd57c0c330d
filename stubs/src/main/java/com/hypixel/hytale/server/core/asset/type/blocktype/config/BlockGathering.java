// Stand-in for the game server's block gathering data.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class BlockGathering {
    private final BlockBreakingDropType breaking;

    public BlockGathering(BlockBreakingDropType breaking) { this.breaking = breaking; }

    public BlockBreakingDropType getBreaking() { return breaking; }
}
