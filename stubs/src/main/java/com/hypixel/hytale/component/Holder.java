// Stand-in for the game server's ECS: the components of one entity; detached when it is not in a
// store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    public Holder() {}

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }

    public <T> void putComponent(ComponentType<ECS, T> type, T component) { components.put(type, component); }

    public <T> void addComponent(ComponentType<ECS, T> type, T component) { components.put(type, component); }

    public void removeComponent(ComponentType<ECS, ?> type) { components.remove(type); }

    public Archetype<ECS> getArchetype() { return new Archetype<>(components.keySet()); }

    /** A deep copy: each component is cloned. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder<ECS> copy() {
        Holder<ECS> h = new Holder<>();
        components.forEach((t, c) -> h.components.put(t, c instanceof Component comp ? comp.clone() : c));
        return h;
    }
}
