// Stand-in for the game server's ECS: the set of component types an entity holds, indexed by the
// types' global indices (slots of types the entity lacks are null).
package com.hypixel.hytale.component;

import java.util.Collection;

public class Archetype<ECS> {
    private final ComponentType<ECS, ?>[] slots;
    private final int min;

    @SuppressWarnings("unchecked")
    Archetype(Collection<ComponentType<ECS, ?>> types) {
        int max = 0, lo = Integer.MAX_VALUE;
        for (ComponentType<ECS, ?> t : types) { max = Math.max(max, t.getIndex() + 1); lo = Math.min(lo, t.getIndex()); }
        slots = new ComponentType[max];
        for (ComponentType<ECS, ?> t : types) slots[t.getIndex()] = t;
        min = types.isEmpty() ? 0 : lo;
    }

    public int getMinIndex() { return min; }
    public int length() { return slots.length; }
    public boolean isEmpty() { return slots.length == 0; }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> ComponentType<ECS, T> get(int index) { return (ComponentType<ECS, T>) slots[index]; }
}
