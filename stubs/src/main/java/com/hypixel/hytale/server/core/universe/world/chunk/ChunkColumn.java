// Stand-in for the game server's column of section entities. The stand-in's chunks carry no
// column: its world has no fluid sections.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ChunkColumn implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE = new ComponentType<>(ChunkColumn.class);

    private final Ref<ChunkStore>[] sections;

    public ChunkColumn(Ref<ChunkStore>[] sections) { this.sections = sections; }

    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() { return TYPE; }

    public Ref<ChunkStore> getSection(int sectionY) { return sectionY >= 0 && sectionY < sections.length ? sections[sectionY] : null; }

    @Override
    public ChunkColumn clone() { return this; }
}
