// Stand-in for the game server's model asset.
package com.hypixel.hytale.server.core.asset.type.model.config;

public class ModelAsset {
    public static class Animation {
        private final float speed;

        public Animation(float speed) { this.speed = speed; }

        public float getSpeed() { return speed; }

        public com.hypixel.hytale.protocol.Animation toPacket() {
            com.hypixel.hytale.protocol.Animation p = new com.hypixel.hytale.protocol.Animation();
            p.speed = speed;
            return p;
        }
    }
}
