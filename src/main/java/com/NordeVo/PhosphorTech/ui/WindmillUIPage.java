package com.NordeVo.PhosphorTech.ui;

import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.LabelBuilder;
import au.ellie.hyui.builders.PageBuilder;

import com.NordeVo.PhosphorTech.blocks.WindmillState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Read-only status UI for windmill blocks. WindmillSystem refreshes it every tick while a player
 * watches, so the values appear with the first tick after opening.
 */
public final class WindmillUIPage {

    private WindmillUIPage() {}

    // =========================================================================
    // Session registry
    // =========================================================================

    private record PlayerSession(
            Ref<EntityStore>   entityRef,
            Store<EntityStore> store,
            Vector3i           blockPos,
            HyUIPage           page
    ) {}

    /**
     * Holds at most one open windmill page per player. An entry is put with a null page before the
     * page opens. It is removed on Close, on dismiss, and when building the page throws.
     */
    private static final ConcurrentHashMap<PlayerRef, PlayerSession> SESSIONS = new ConcurrentHashMap<>();

    // =========================================================================
    // Public entry points
    // =========================================================================

    public static void openForced(@Nonnull PlayerRef playerRef,
                                  @Nonnull Ref<EntityStore> entityRef,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull Vector3i pos) {
        // Reopening the block whose page is already tracked does nothing. Opening a different
        // block first closes the old page and swallows any error from that close.
        var existing = SESSIONS.get(playerRef);
        if (existing != null && posKey(existing.blockPos()).equals(posKey(pos))) return;
        if (existing != null && existing.page() != null) {
            try { existing.page().close(); } catch (Throwable ignored) {}
        }

        // This placeholder, with a null page, marks the session before rendering. renderPage
        // attaches the page only if this entry still exists by then.
        SESSIONS.put(playerRef, new PlayerSession(entityRef, store, pos, null));
        renderPage(playerRef, entityRef, store, pos);
    }

    /** True while some player has a page open on the windmill at pos. */
    public static boolean hasWatcher(@Nonnull Vector3i pos) {
        if (SESSIONS.isEmpty()) return false;
        String key = posKey(pos);
        for (PlayerSession s : SESSIONS.values()) {
            if (posKey(s.blockPos()).equals(key)) return true;
        }
        return false;
    }

    /**
     * Pushes the windmill's current values into every open page watching pos. Sessions whose page
     * has not opened yet are skipped.
     */
    public static void tickRefresh(@Nonnull WindmillState state,
                                   @Nonnull Store<ChunkStore> store,
                                   @Nonnull Vector3i pos) {
        String key = posKey(pos);
        for (PlayerSession s : SESSIONS.values()) {
            if (s.page() == null || !posKey(s.blockPos()).equals(key)) continue;
            refreshLabels(s.page(), state);
        }
    }

    // =========================================================================
    // Build + open
    // =========================================================================

    private static void renderPage(@Nonnull PlayerRef playerRef,
                                   @Nonnull Ref<EntityStore> entityRef,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull Vector3i pos) {
        try {
            PageBuilder builder = PageBuilder
                    .pageForPlayer(playerRef)
                    .fromHtml(buildHtml())
                    .withLifetime(CustomPageLifetime.CanDismissOrCloseThroughInteraction);

            // Close button
            builder.addEventListener("wm-close", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                SESSIONS.remove(playerRef);
                ctx.getPage().ifPresent(HyUIPage::close);
            });

            // Covers pages closed by dismissal or interaction, which the Close button handler
            // never sees.
            builder.onDismiss((page, playerInitiated) -> SESSIONS.remove(playerRef));

            HyUIPage page = builder.open(store);
            // The page is attached only if the entry is still present, so a session removed
            // meanwhile is not re-added.
            SESSIONS.compute(playerRef, (k, s2) ->
                    s2 == null ? null : new PlayerSession(s2.entityRef(), s2.store(), s2.blockPos(), page));

        } catch (Throwable t) {
            // Any failure while building or opening leaves no session behind, so the next
            // openForced for this player starts fresh.
            SESSIONS.remove(playerRef);
        }
    }

    /**
     * Pushes the current state into the labels that buildHtml rendered.
     */
    private static void refreshLabels(@Nonnull HyUIPage page, @Nonnull WindmillState s) {
        page.getById("wm-stored-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(String.format("%.1f J", s.getJoulesStored())));
        page.getById("wm-capacity-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(String.format("%.1f J", s.getJoulesCapacity())));
        page.getById("wm-speed-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(String.format("%.1f", s.getSpeed())));
        page.updatePage(false);
    }

    // =========================================================================
    // HTML
    // =========================================================================

    /**
     * The values start as "-" and are filled in by the first tickRefresh.
     */
    private static String buildHtml() {
        return STYLE + """
<div style="anchor-width: 100%; anchor-height: 100%;
            horizontal-align: center; vertical-align: middle;">
<div style="layout-mode: Top; anchor-width: 340; anchor-height: auto;
     background-color: #0d1f2d; border-radius: 16; padding: 20;">

    <!-- Header -->
    <div style="layout-mode: Left; horizontal-align: center; margin-bottom: 12;">
        <p style="font-size: 18; color: #81d4fa; font-weight: bold;">
            &#9654; Windmill
        </p>
    </div>
    <div style="anchor-height: 2; background-color: #0277bd; margin-bottom: 16;"></div>

    <!-- Stored row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="wm-label">Stored</p>
        <p id="wm-stored-val" class="wm-value">-</p>
    </div>

    <!-- Capacity row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="wm-label">Capacity</p>
        <p id="wm-capacity-val" class="wm-value">-</p>
    </div>

    <!-- Speed row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 16;">
        <p class="wm-label">Speed</p>
        <p id="wm-speed-val" class="wm-value">-</p>
    </div>

    <div style="anchor-height: 2; background-color: #0277bd; margin-bottom: 12;"></div>

    <!-- Hint -->
    <div style="layout-mode: Left; horizontal-align: center; margin-bottom: 12;">
        <p style="font-size: 10; color: #546e7a;">
            Generates only above y=100.
        </p>
    </div>

    <!-- Close -->
    <div style="layout-mode: Left; horizontal-align: center;">
        <button id="wm-close" style="background-color: #0277bd;
             border-radius: 8; padding: 6 20; color: #e1f5fe;">
            Close
        </button>
    </div>
</div>
</div>
""";
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    @Nonnull
    private static String posKey(@Nonnull Vector3i pos) {
        return VectorCompat.posKey(pos);
    }

    private static final String STYLE = """
<style>
  .wm-label { font-size: 13; color: #b3e5fc; }
  .wm-value { font-size: 14; color: #e1f5fe; font-weight: bold; }
</style>
""";
}
