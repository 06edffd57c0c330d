// Stand-in for the game server's ECS: the entities of one kind (chunk-side or entity-side), their
// components, and the systems that run over them.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiConsumer;

public class Store<ECS> implements ComponentAccessor<ECS> {
    private final ECS externalData;
    private final List<ISystem<ECS>> systems;
    private final Map<Integer, Holder<ECS>> holders = new ConcurrentSkipListMap<>();
    private final Map<Integer, Ref<ECS>> refs = new ConcurrentSkipListMap<>();
    private int nextIndex = 1;

    public Store(ECS externalData, List<ISystem<ECS>> systems) {
        this.externalData = externalData;
        this.systems = systems;
    }

    @Override
    public ECS getExternalData() { return externalData; }

    @Override
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Holder<ECS> h = ref == null ? null : holders.get(ref.getIndex());
        return h == null ? null : h.getComponent(type);
    }

    public synchronized Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this, nextIndex++);
        holders.put(ref.getIndex(), holder);
        refs.put(ref.getIndex(), ref);
        for (ISystem<ECS> s : systems) {
            if (s instanceof HolderSystem<ECS> hs && hs.getQuery().test(holder)) hs.onEntityAdd(holder, reason, this);
        }
        return ref;
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        Holder<ECS> holder = ref == null ? null : holders.remove(ref.getIndex());
        if (holder == null) return;
        refs.remove(ref.getIndex());
        ref.valid = false;
        for (ISystem<ECS> s : systems) {
            if (s instanceof HolderSystem<ECS> hs && hs.getQuery().test(holder)) hs.onEntityRemoved(holder, reason, this);
        }
    }

    /** The live components of the entity, or null for a dead ref. */
    public Holder<ECS> getHolder(Ref<ECS> ref) { return ref == null ? null : holders.get(ref.getIndex()); }

    /** A detached copy of the entity, every component cloned; null for a dead ref. */
    public Holder<ECS> copyEntity(Ref<ECS> ref) {
        Holder<ECS> h = ref == null ? null : holders.get(ref.getIndex());
        return h == null ? null : h.copy();
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Holder<ECS> h = holders.get(ref.getIndex());
        if (h == null) throw new IllegalStateException("Entity is not in the store: " + ref);
        h.putComponent(type, component);
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Holder<ECS> h = holders.get(ref.getIndex());
        if (h == null) throw new IllegalStateException("Entity is not in the store: " + ref);
        if (h.getComponent(type) != null) throw new IllegalStateException("Component already present: " + type);
        h.putComponent(type, component);
    }

    public void removeComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        Holder<ECS> h = holders.get(ref.getIndex());
        if (h == null || h.getComponent(type) == null) throw new IllegalStateException("No component " + type + " on " + ref);
        h.removeComponent(type);
    }

    public void tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        Holder<ECS> h = holders.get(ref.getIndex());
        if (h != null) h.removeComponent(type);
    }

    /** Returns the component, first adding a new one made by the type's no-argument constructor. */
    @SuppressWarnings("unchecked")
    public <T> T ensureAndGetComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        T c = getComponent(ref, type);
        if (c != null) return c;
        try {
            c = (T) type.getTypeClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type, e);
        }
        putComponent(ref, type, c);
        return c;
    }

    /** A command buffer for work done outside a system pass; storeCommandBuffer runs it. */
    CommandBuffer<ECS> takeCommandBuffer() { return new CommandBuffer<>(this); }

    /** Gives back a buffer from takeCommandBuffer, running what was queued on it. */
    void storeCommandBuffer(CommandBuffer<ECS> buffer) { buffer.flush(); }

    /** Calls the action for every live entity, in the order they were added. */
    public void forEachEntity(BiConsumer<Ref<ECS>, Holder<ECS>> action) {
        for (Map.Entry<Integer, Ref<ECS>> e : refs.entrySet()) {
            Holder<ECS> h = holders.get(e.getKey());
            if (h != null) action.accept(e.getValue(), h);
        }
    }

    /** One pass of every ticking system; each system's command buffer runs after its pass. */
    public void tick(float dt) {
        for (ISystem<ECS> s : List.copyOf(systems)) {
            if (s instanceof TickingSystem<ECS> once) once.tick(dt, systems.indexOf(s), this);
            if (!(s instanceof EntityTickingSystem<ECS> ts)) continue;
            List<Ref<ECS>> matching = matching(ts);
            if (matching.isEmpty()) continue;
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, matching);
            CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
            for (int i = 0; i < matching.size(); i++) {
                if (matching.get(i).isValid()) ts.tick(dt, i, chunk, this, buffer);
            }
            buffer.flush();
        }
    }

    /** Hands the event to every event system of its type, for the given entity. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        Holder<ECS> h = holders.get(ref.getIndex());
        if (h == null) return;
        for (ISystem<ECS> s : List.copyOf(systems)) {
            if (s instanceof EntityEventSystem<ECS, ?> es && es.getEventType().isInstance(event) && es.getQuery().test(h)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                ((EntityEventSystem<ECS, E>) es).handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, buffer, event);
                buffer.flush();
            }
        }
    }

    private List<Ref<ECS>> matching(ISystem<ECS> s) {
        List<Ref<ECS>> out = new ArrayList<>();
        forEachEntity((r, h) -> { if (s.getQuery().test(h)) out.add(r); });
        return out;
    }
}
