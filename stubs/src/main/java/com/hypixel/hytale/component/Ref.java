// Stand-in for the game server's ECS: the one reference to a live entity of a store.
package com.hypixel.hytale.component;

public class Ref<ECS> {
    private final Store<ECS> store;
    private final int index;
    volatile boolean valid = true;

    Ref(Store<ECS> store, int index) { this.store = store; this.index = index; }

    public Store<ECS> getStore() { return store; }
    public int getIndex() { return index; }
    public boolean isValid() { return valid; }

    @Override
    public String toString() { return "Ref#" + index; }
}
