// Stand-in for the game server's ECS: the component types (with their ids and codecs) and the
// systems registered for one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class ComponentRegistry<ECS> {
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();
    private final Map<String, ComponentType<ECS, ?>> byId = new ConcurrentHashMap<>();
    private final Map<ComponentType<ECS, ?>, String> idOf = new ConcurrentHashMap<>();
    private final Map<ComponentType<ECS, ?>, BuilderCodec<?>> codecs = new ConcurrentHashMap<>();
    private final Map<ComponentType<ECS, ?>, Supplier<?>> factories = new ConcurrentHashMap<>();

    /** A new component type under the id; new components of it are the codec's defaults. */
    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> type, String id, BuilderCodec<T> codec) {
        ComponentType<ECS, T> ct = new ComponentType<>(type);
        byId.put(id, ct);
        idOf.put(ct, id);
        codecs.put(ct, codec);
        factories.put(ct, codec::getDefaultValue);
        return ct;
    }

    /** Names one of the host's own component types, made by the factory. */
    public <T> void registerHostComponent(String id, ComponentType<ECS, T> type, Supplier<T> factory) {
        byId.put(id, type);
        idOf.put(type, id);
        factories.put(type, factory);
    }

    /** A new component of the type registered under the id, or null for an unknown id. */
    public Object create(String id) {
        ComponentType<ECS, ?> t = byId.get(id);
        return t == null ? null : factories.get(t).get();
    }

    public void registerSystem(ISystem<ECS> system) { systems.add(system); }

    public List<ISystem<ECS>> getSystems() { return systems; }

    public ComponentType<ECS, ?> getType(String id) { return byId.get(id); }

    public String getId(ComponentType<ECS, ?> type) { return idOf.get(type); }

    @SuppressWarnings("unchecked")
    public <T> BuilderCodec<T> getCodec(ComponentType<ECS, T> type) { return (BuilderCodec<T>) codecs.get(type); }
}
