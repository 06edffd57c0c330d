// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public class MovementStates {
    public boolean walking, running, sprinting, jumping, crouching, swimming, vaulting;
}
