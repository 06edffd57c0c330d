// Stand-in for the game server's ECS: the entities a system pass runs over, by index.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) { this.store = store; this.refs = refs; }

    public int size() { return refs.size(); }
    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }
    public <T> T getComponent(int index, ComponentType<ECS, T> type) { return store.getComponent(refs.get(index), type); }
}
