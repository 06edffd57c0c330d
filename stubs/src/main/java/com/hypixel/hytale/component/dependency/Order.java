// Stand-in for the game server's ECS: system ordering.
package com.hypixel.hytale.component.dependency;

public enum Order { BEFORE, AFTER }
