// Stand-in for the game server's interaction cooldowns (the stand-in has none).
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {}
