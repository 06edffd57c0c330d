// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public class TransformUpdate extends ComponentUpdate {
    public ModelTransform transform;
}
