// Stand-in for the game server's ECS: a system's ordering constraint (recorded, not enforced).
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS> {}
