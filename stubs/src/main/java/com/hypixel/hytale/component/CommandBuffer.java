// Stand-in for the game server's ECS: changes queued during a system pass and run after it.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;
    private final List<Consumer<Store<ECS>>> queue = new ArrayList<>();

    public CommandBuffer(Store<ECS> store) { this.store = store; }

    public Store<ECS> getStore() { return store; }

    @Override
    public ECS getExternalData() { return store.getExternalData(); }

    @Override
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return store.getComponent(ref, type); }

    public void run(Consumer<Store<ECS>> action) { queue.add(action); }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        queue.add(s -> s.addComponent(ref, type, component));
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        queue.add(s -> s.putComponent(ref, type, component));
    }

    public void removeComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) { queue.add(s -> s.removeComponent(ref, type)); }

    public void tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) { queue.add(s -> s.tryRemoveComponent(ref, type)); }

    public void addEntity(Holder<ECS> holder, AddReason reason) { queue.add(s -> s.addEntity(holder, reason)); }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) { queue.add(s -> s.removeEntity(ref, reason)); }

    /** Runs what was queued, in order, including what those actions queue in turn. */
    public void flush() {
        for (int i = 0; i < queue.size(); i++) {
            try { queue.get(i).accept(store); }
            catch (RuntimeException e) { System.out.println("[Host] command buffer action failed: " + e); }
        }
        queue.clear();
    }
}
