// Stand-in for the game server's block breaking drops.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public record BlockBreakingDropType(String getItemId, int getQuantity, String getDropListId, String getGatherType) {}
