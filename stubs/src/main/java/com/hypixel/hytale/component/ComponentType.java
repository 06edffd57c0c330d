// Stand-in for the game server's ECS: a registered component type, which also serves as the query
// that matches every entity holding it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.List;

public class ComponentType<ECS, T> implements Query<ECS> {
    static final List<ComponentType<?, ?>> ALL = new ArrayList<>();

    private final Class<?> typeClass;
    private final int index;

    public ComponentType(Class<?> typeClass) {
        this.typeClass = typeClass;
        synchronized (ALL) { this.index = ALL.size(); ALL.add(this); }
    }

    public Class<?> getTypeClass() { return typeClass; }
    public int getIndex() { return index; }

    @Override
    public boolean test(Holder<ECS> holder) { return holder.getComponent(this) != null; }

    @Override
    public String toString() { return typeClass.getSimpleName(); }
}
