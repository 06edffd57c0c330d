// Stand-in for the game server's bench window.
package com.hypixel.hytale.builtin.crafting.window;

import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;

public abstract class BenchWindow implements Window {}
