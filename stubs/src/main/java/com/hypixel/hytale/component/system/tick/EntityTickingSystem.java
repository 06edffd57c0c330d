// Stand-in for the game server's ECS: runs every world tick over each matching entity.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

public abstract class EntityTickingSystem<ECS> implements ISystem<ECS> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> archetypeChunk, Store<ECS> store,
                              CommandBuffer<ECS> commandBuffer);
}
