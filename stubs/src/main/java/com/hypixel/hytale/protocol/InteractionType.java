// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol;

public enum InteractionType { Primary, Secondary, Use, Pick }
