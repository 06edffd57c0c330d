// Stand-in for the game server's ECS (no registry serves it): a component held by an entity.
package com.hypixel.hytale.component;

public interface Component<ECS> extends Cloneable {
    Component<ECS> clone();
}
