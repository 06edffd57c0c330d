// Stand-in for the game server's ECS.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE, UNLOAD }
