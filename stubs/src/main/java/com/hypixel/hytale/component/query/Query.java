// Stand-in for the game server's ECS: selects the entities a system runs over.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Holder;

public interface Query<ECS> {
    boolean test(Holder<ECS> holder);

    static <ECS> Query<ECS> any() { return h -> true; }
}
