// Stand-in for the game server's what the host hands a plugin it loads.
package com.hypixel.hytale.server.core.plugin;

public record JavaPluginInit(CommandRegistry commands, InteractionRegistry interactions) {}
