// Stand-in for the game server's ECS: runs once every world tick, not per entity.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

public abstract class TickingSystem<ECS> implements ISystem<ECS> {
    public abstract void tick(float dt, int systemIndex, Store<ECS> store);

    @Override
    public Query<ECS> getQuery() { return h -> false; }
}
