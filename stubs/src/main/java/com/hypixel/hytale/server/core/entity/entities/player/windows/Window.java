// Stand-in for the game server's window a player has open (an inventory, a chest, a bench).
package com.hypixel.hytale.server.core.entity.entities.player.windows;

public interface Window {
    /** What the window shows, as text. */
    String describe();

    /** False once what the window shows is gone, so the player's page closes it. */
    default boolean isStillValid() { return true; }

    default void close() {}
}
