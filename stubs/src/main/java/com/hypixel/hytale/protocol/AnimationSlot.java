// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public enum AnimationSlot {
    Movement, Status, Action, Face, Emote;

    public int getValue() { return ordinal(); }
}
