// Stand-in for the game server's ECS: order relative to another system class.
package com.hypixel.hytale.component.dependency;

public class SystemDependency<ECS, T> implements Dependency<ECS> {
    public final Order order;
    public final Class<T> system;

    public SystemDependency(Order order, Class<T> system) { this.order = order; this.system = system; }
}
