// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public class Animation {
    public float speed;
}
