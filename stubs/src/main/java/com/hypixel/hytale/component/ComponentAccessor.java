// Stand-in for the game server's ECS: read access to components, shared by stores and buffers.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {
    <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);
    ECS getExternalData();
}
