// Stand-in for the game server's bench block state: the bench windows open on it, by player.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds bench windows in a map keyed by UUID; clone starts with an empty map.
 */
public class BenchBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BenchBlock> TYPE = new ComponentType<>(BenchBlock.class);

    private final Map<UUID, BenchWindow> windows = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BenchBlock> getComponentType() { return TYPE; }

    public Map<UUID, BenchWindow> getWindows() { return windows; }

    @Override
    public BenchBlock clone() { return new BenchBlock(); }
}
