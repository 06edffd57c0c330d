package com.NordeVo.PhosphorTech.ui;

import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.HyUIStyle;
import au.ellie.hyui.builders.LabelBuilder;
import au.ellie.hyui.builders.PageBuilder;

import com.NordeVo.PhosphorTech.blocks.EngineState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Settings UI for engine blocks. Opened through EngineUI, which finds openForced by name.
 */
public final class EngineUIPage {

    private EngineUIPage() {}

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
     * Holds at most one open engine page per player. An entry is put with a null page before the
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

    /**
     * Pushes the engine's current values into every open page watching its position. Sessions
     * whose page has not opened yet are skipped.
     */
    public static void tickRefresh(@Nonnull EngineState e) {
        if (SESSIONS.isEmpty()) return;
        String key = posKey(e.cachedPosition);
        for (PlayerSession s : SESSIONS.values()) {
            if (s.page() == null || !posKey(s.blockPos()).equals(key)) continue;
            refreshLabels(s.page(), e);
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
            // This can be null when no engine state is registered at pos. buildHtml then renders
            // default values.
            EngineState s = EngineState.REGISTRY.get(EngineUIPage.posKey(pos));

            PageBuilder builder = PageBuilder
                    .pageForPlayer(playerRef)
                    .fromHtml(buildHtml(s))
                    .withLifetime(CustomPageLifetime.CanDismissOrCloseThroughInteraction);

            // Close button
            builder.addEventListener("en-close", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                SESSIONS.remove(playerRef);
                ctx.getPage().ifPresent(HyUIPage::close);
            });

            // Enabled toggle
            builder.addEventListener("en-enabled", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                // Looked up again on every click, so edits go to whatever engine is currently
                // registered at pos.
                EngineState st = EngineState.REGISTRY.get(EngineUIPage.posKey(pos));
                if (st == null) return;
                st.enabled = !st.enabled;
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
            });

            // Direction toggle: placed face or its opposite
            builder.addEventListener("en-forward", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                EngineState st = EngineState.REGISTRY.get(EngineUIPage.posKey(pos));
                if (st == null) return;
                st.forward = !st.forward;
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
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
     * Pushes the current state into the labels that buildHtml rendered. Texts and colours must
     * match buildHtml so that a refresh and a fresh open look the same.
     */
    private static void refreshLabels(@Nonnull HyUIPage page, @Nonnull EngineState s) {
        page.getById("en-enabled-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.enabled ? "ON" : "OFF")
                  .withStyle(new HyUIStyle().setTextColor(s.enabled ? "#66bb6a" : "#ef9a9a")));
        page.getById("en-forward-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.forward ? "Forward" : "Reverse"));
        page.getById("en-fuel-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(fuelText(s)));
        page.getById("en-thrusting-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.thrusting ? "YES" : "NO")
                  .withStyle(new HyUIStyle().setTextColor(s.thrusting ? "#66bb6a" : "#ef9a9a")));
        page.updatePage(false);
    }

    // =========================================================================
    // HTML
    // =========================================================================

    private static String buildHtml(@Nullable EngineState s) {
        // Defaults when no state exists match a fresh engine: disabled, forward, not thrusting.
        boolean enabled   = s != null && s.enabled;
        boolean forward   = s == null || s.forward;
        boolean thrusting = s != null && s.thrusting;
        String  fuel      = s != null ? fuelText(s) : "-";
        String  enabColor = enabled   ? "#66bb6a" : "#ef9a9a";
        String  thrColor  = thrusting ? "#66bb6a" : "#ef9a9a";

        // A backslash at the end of a text-block line suppresses the newline, so each colour value
        // lands directly after "color: " inside the style attribute.
        return STYLE + """
<div style="anchor-width: 100%; anchor-height: 100%;
            horizontal-align: center; vertical-align: middle;">
<div style="layout-mode: Top; anchor-width: 380; anchor-height: auto;
     background-color: #0d1f2d; border-radius: 16; padding: 20;">

    <!-- Header -->
    <div style="layout-mode: Left; horizontal-align: center; margin-bottom: 12;">
        <p style="font-size: 18; color: #ffb74d; font-weight: bold;">
            &#9654; Engine
        </p>
    </div>
    <div style="anchor-height: 2; background-color: #e65100; margin-bottom: 16;"></div>

    <!-- Enabled row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="en-label">Engine Enabled</p>
        <div style="layout-mode: Left; vertical-align: middle;">
            <p id="en-enabled-val" class="en-value" style="color: \
""" + enabColor + "; margin-right: 10;\">"
            + (enabled ? "ON" : "OFF") + """
            </p>
            <button id="en-enabled" class="en-btn">Toggle</button>
        </div>
    </div>

    <!-- Direction row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="en-label">Direction</p>
        <div style="layout-mode: Left; vertical-align: middle;">
            <p id="en-forward-val" class="en-value" style="margin-right: 10;">
""" + (forward ? "Forward" : "Reverse") + """
            </p>
            <button id="en-forward" class="en-btn">Flip</button>
        </div>
    </div>

    <div style="anchor-height: 1; background-color: #263238; margin-bottom: 12;"></div>

    <!-- Fuel row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="en-label">Fuel</p>
        <p id="en-fuel-val" class="en-value">
""" + fuel + """
        </p>
    </div>

    <!-- Thrusting row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 16;">
        <p class="en-label">Thrusting</p>
        <p id="en-thrusting-val" class="en-value" style="color: \
""" + thrColor + ";\">"
            + (thrusting ? "YES" : "NO") + """
        </p>
    </div>

    <div style="anchor-height: 2; background-color: #e65100; margin-bottom: 12;"></div>

    <!-- Close -->
    <div style="layout-mode: Left; horizontal-align: center;">
        <button id="en-close" style="background-color: #e65100;
             border-radius: 8; padding: 6 20; color: #fff3e0;">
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

    /**
     * Survival engines show the charcoal in their fuel slot; other engines burn nothing.
     */
    private static String fuelText(@Nonnull EngineState s) {
        if (!s.survival) return "Not needed";
        ItemStack stack = s.getFuelContainer().getItemStack((short) 0);
        int count = (stack == null || stack.isEmpty() || !EngineState.FUEL_ITEM_ID.equals(stack.getItemId()))
                ? 0 : stack.getQuantity();
        return count + " charcoal";
    }

    private static final String STYLE = """
<style>
  .en-label { font-size: 13; color: #ffe0b2; }
  .en-value { font-size: 14; color: #fff3e0; font-weight: bold; }
  .en-btn   { background-color: #37474f; border-radius: 6; padding: 4 12;
              color: #eceff1; font-size: 12; }
</style>
""";
}
