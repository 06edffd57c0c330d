// Stand-in for the game server's root interaction: the entry, by id, that an interaction type of a block or entity runs.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

public class RootInteraction {
    private static final IndexedLookupTableAssetMap<String, RootInteraction> ASSETS = new IndexedLookupTableAssetMap<>();

    private final String id;
    private final Interaction interaction;

    public RootInteraction(String id, Interaction interaction) { this.id = id; this.interaction = interaction; }

    public static IndexedLookupTableAssetMap<String, RootInteraction> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public Interaction getInteraction() { return interaction; }
}
