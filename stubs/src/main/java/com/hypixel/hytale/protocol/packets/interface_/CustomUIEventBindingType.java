// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType { Activating, ValueChanged }
