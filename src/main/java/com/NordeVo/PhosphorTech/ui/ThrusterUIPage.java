/*
 * Opens a per-player settings page for the thruster at a block position, letting the player cycle
 * its facing, toggle continuous fire and enabled, and step its thrust power. openForced records a
 * session in SESSIONS and calls renderPage, which builds HTML from the block's current
 * ThrusterState, wires one listener per button, opens the page, then stores the opened page back
 * into the session. Each listener looks the state up again in ThrusterState.REGISTRY by posKey at
 * click time, changes that shared object directly, and calls refreshLabels to rewrite the value
 * labels in place. A session ends on Close, on dismissal, or when rendering throws.
 */
package com.NordeVo.PhosphorTech.ui;

import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.HyUIStyle;
import au.ellie.hyui.builders.LabelBuilder;
import au.ellie.hyui.builders.PageBuilder;

import com.NordeVo.PhosphorTech.blocks.ThrusterState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Settings UI for thruster blocks.
 */
public final class ThrusterUIPage {

    /**
     * Only static members; never instantiated.
     */
    private ThrusterUIPage() {}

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
     * Holds at most one session per player, keyed by PlayerRef; the page field is null from
     * openForced's placeholder put until renderPage's compute attaches the opened page.
     */
    private static final ConcurrentHashMap<PlayerRef, PlayerSession> SESSIONS = new ConcurrentHashMap<>();

    // =========================================================================
    // Public entry point
    // =========================================================================

    public static void openForced(@Nonnull PlayerRef playerRef,
                                  @Nonnull Ref<EntityStore> entityRef,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull Vector3i pos) {
        // Reopening the same block (equal posKey) while a session exists does nothing, so repeated
        // interactions do not stack pages; a different block closes the old page first, ignoring
        // any failure from close.
        var existing = SESSIONS.get(playerRef);
        if (existing != null && posKey(existing.blockPos()).equals(posKey(pos))) return;
        if (existing != null && existing.page() != null) {
            try { existing.page().close(); } catch (Throwable ignored) {}
        }

        // The placeholder must be in the map before renderPage runs, because renderPage's compute
        // only attaches the page to an existing entry; without it the page would open untracked.
        SESSIONS.put(playerRef, new PlayerSession(entityRef, store, pos, null));
        renderPage(playerRef, entityRef, store, pos);
    }

    // =========================================================================
    // Build + open
    // =========================================================================

    private static void renderPage(@Nonnull PlayerRef playerRef,
                                   @Nonnull Ref<EntityStore> entityRef,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull Vector3i pos) {
        try {
            // Null when no state is registered for this position; buildHtml then shows defaults,
            // and every button listener below returns without changing anything.
            ThrusterState s = ThrusterState.REGISTRY.get(ThrusterUIPage.posKey(pos));

            PageBuilder builder = PageBuilder
                    .pageForPlayer(playerRef)
                    .fromHtml(buildHtml(s))
                    .withLifetime(CustomPageLifetime.CanDismissOrCloseThroughInteraction);

            // Close button
            builder.addEventListener("th-close", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                // Removing the session as well as closing lets a later openForced on this same
                // block reopen it instead of hitting the same-position early return.
                SESSIONS.remove(playerRef);
                ctx.getPage().ifPresent(HyUIPage::close);
            });

            // Direction cycle
            builder.addEventListener("th-direction", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                // Fetched on each click rather than reusing s, so the listener acts on whatever
                // state object is registered now. Example: placedFace 3 (Down) becomes 5 (North).
                ThrusterState st = ThrusterState.REGISTRY.get(ThrusterUIPage.posKey(pos));
                if (st == null) return;
                st.placedFace = nextFace(st.placedFace);
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
            });

            // Continuous toggle
            builder.addEventListener("th-continuous", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                ThrusterState st = ThrusterState.REGISTRY.get(ThrusterUIPage.posKey(pos));
                if (st == null) return;
                st.continuousMode = !st.continuousMode;
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
            });

            // Enabled toggle
            builder.addEventListener("th-enabled", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                ThrusterState st = ThrusterState.REGISTRY.get(ThrusterUIPage.posKey(pos));
                if (st == null) return;
                st.enabled = !st.enabled;
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
            });

            // Power down / up (0.1x steps, clamped 0.1 – 5.0)
            builder.addEventListener("th-power-down", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                ThrusterState st = ThrusterState.REGISTRY.get(ThrusterUIPage.posKey(pos));
                if (st == null) return;
                // Subtracts 0.1, rounds to one decimal to drop float drift, then floors at 0.1.
                // Example: 1.0 gives 0.9; 0.1 gives 0.0, raised back to 0.1.
                st.thrustPower = Math.max(0.1f, Math.round((st.thrustPower - 0.1f) * 10f) / 10f);
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
            });
            builder.addEventListener("th-power-up", CustomUIEventBindingType.Activating, (ign, ctx) -> {
                ThrusterState st = ThrusterState.REGISTRY.get(ThrusterUIPage.posKey(pos));
                if (st == null) return;
                // Mirror of power-down with a ceiling of 5.0: 4.9 gives 5.0, and 5.0 gives 5.1,
                // lowered back to 5.0.
                st.thrustPower = Math.min(5.0f, Math.round((st.thrustPower + 0.1f) * 10f) / 10f);
                ctx.getPage().ifPresent(p -> refreshLabels(p, st));
            });

            // Covers dismissal paths other than the Close button, so the session does not outlive
            // the page.
            builder.onDismiss((page, playerInitiated) -> SESSIONS.remove(playerRef));

            HyUIPage page = builder.open(store);
            // Attaches the page only if the placeholder entry is still present; if Close or
            // dismissal already removed it, compute returns null and the entry stays absent. The
            // rebuilt record keeps the placeholder's ref, store and position.
            SESSIONS.compute(playerRef, (k, s2) ->
                    s2 == null ? null : new PlayerSession(s2.entityRef(), s2.store(), s2.blockPos(), page));

        } catch (Throwable t) {
            // Dropping the session on failure lets the player retry the same block; otherwise
            // openForced's same-position check would keep returning early.
            SESSIONS.remove(playerRef);
            HytaleLogger.getLogger().atWarning().log("[ThrusterUI] openForced failed: " + t);
        }
    }

    /**
     * Label ids, ON/OFF texts and colors must match what buildHtml emits; a missing label is
     * skipped, and updatePage runs once after all four are set.
     */
    private static void refreshLabels(@Nonnull HyUIPage page, @Nonnull ThrusterState s) {
        page.getById("th-continuous-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.continuousMode ? "ON" : "OFF")
                  .withStyle(new HyUIStyle().setTextColor(s.continuousMode ? "#66bb6a" : "#ef9a9a")));
        page.getById("th-enabled-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.enabled ? "ON" : "OFF")
                  .withStyle(new HyUIStyle().setTextColor(s.enabled ? "#66bb6a" : "#ef9a9a")));
        page.getById("th-power-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(String.format("%.1fx", s.thrustPower)));
        page.getById("th-direction-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(faceLabel(s.placedFace)));
        page.updatePage(false);
    }

    // =========================================================================
    // HTML
    // =========================================================================

    private static String buildHtml(@Nullable ThrusterState s) {
        // Defaults for a missing state: continuous OFF, enabled ON, power 1.0x, direction face 0
        // shown as East.
        boolean continuous = s != null && s.continuousMode;
        boolean enabled    = s == null || s.enabled;
        float   power      = s != null ? s.thrustPower : 1.0f;
        String  direction  = faceLabel(s != null ? s.placedFace : 0);
        String  contColor  = continuous ? "#66bb6a" : "#ef9a9a";
        String  enabColor  = enabled    ? "#66bb6a" : "#ef9a9a";

        // Element ids here are the keys used by renderPage's listeners and by refreshLabels, so
        // renaming one means renaming the other. The backslash ending each color style line
        // suppresses the text block's newline, so the concatenated color lands right after "color:
        // " inside the attribute. Power is formatted as in refreshLabels, e.g. 1.5 becomes "1.5x".
        return STYLE + """
<div style="anchor-width: 100%; anchor-height: 100%;
            horizontal-align: center; vertical-align: middle;">
<div style="layout-mode: Top; anchor-width: 380; anchor-height: auto;
     background-color: #0d1f2d; border-radius: 16; padding: 20;">

    <!-- Header -->
    <div style="layout-mode: Left; horizontal-align: center; margin-bottom: 12;">
        <p style="font-size: 18; color: #ff7043; font-weight: bold;">
            &#9654; Thruster Settings
        </p>
    </div>
    <div style="anchor-height: 2; background-color: #bf360c; margin-bottom: 16;"></div>

    <!-- Facing direction row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="th-label">Facing Direction</p>
        <div style="layout-mode: Left; vertical-align: middle;">
            <p id="th-direction-val" class="th-value" style="margin-right: 10;">
""" + direction + """
            </p>
            <button id="th-direction" class="th-btn">Cycle</button>
        </div>
    </div>

    <!-- Continuous mode row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="th-label">Continuous Fire</p>
        <div style="layout-mode: Left; vertical-align: middle;">
            <p id="th-continuous-val" class="th-value" style="color: \
""" + contColor + "; margin-right: 10;\">"
            + (continuous ? "ON" : "OFF") + """
            </p>
            <button id="th-continuous" class="th-btn">Toggle</button>
        </div>
    </div>

    <!-- Enabled row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 12;">
        <p class="th-label">Thruster Enabled</p>
        <div style="layout-mode: Left; vertical-align: middle;">
            <p id="th-enabled-val" class="th-value" style="color: \
""" + enabColor + "; margin-right: 10;\">"
            + (enabled ? "ON" : "OFF") + """
            </p>
            <button id="th-enabled" class="th-btn">Toggle</button>
        </div>
    </div>

    <div style="anchor-height: 1; background-color: #263238; margin-bottom: 12;"></div>

    <!-- Thrust power row -->
    <div style="layout-mode: Left; horizontal-align: space-between;
                vertical-align: middle; margin-bottom: 16;">
        <p class="th-label">Thrust Power</p>
        <div style="layout-mode: Left; vertical-align: middle;">
            <button id="th-power-down" class="th-btn" style="margin-right: 8;">\u2212</button>
            <p id="th-power-val" class="th-value" style="margin-right: 8;">
""" + String.format("%.1fx", power) + """
            </p>
            <button id="th-power-up" class="th-btn">+</button>
        </div>
    </div>

    <div style="anchor-height: 2; background-color: #bf360c; margin-bottom: 12;"></div>

    <!-- Hint -->
    <div style="layout-mode: Left; horizontal-align: center; margin-bottom: 12;">
        <p style="font-size: 10; color: #546e7a;">
            Hold Use (no crouch) to fire manually.
        </p>
    </div>

    <!-- Close -->
    <div style="layout-mode: Left; horizontal-align: center;">
        <button id="th-close" style="background-color: #bf360c;
             border-radius: 8; padding: 6 20; color: #fbe9e7;">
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
        // The same key string indexes ThrusterState.REGISTRY and decides whether two sessions
        // refer to the same block.
        return VectorCompat.posKey(pos);
    }

    // Face value order for cycling: North, East, South, West, Up, Down.
    private static final int[] DIRECTION_CYCLE = {5, 0, 4, 1, 2, 3};

    /**
     * Returns the entry after current in DIRECTION_CYCLE, wrapping from last to first: 3 (Down)
     * gives 5 (North). A value not in the cycle restarts at 5 (North).
     */
    private static int nextFace(int current) {
        for (int i = 0; i < DIRECTION_CYCLE.length; i++) {
            if (DIRECTION_CYCLE[i] == current) {
                return DIRECTION_CYCLE[(i + 1) % DIRECTION_CYCLE.length];
            }
        }
        return DIRECTION_CYCLE[0];
    }

    /**
     * Values outside 0 to 5 display as "?".
     */
    private static String faceLabel(int face) {
        return switch (face) {
            case 0 -> "East";
            case 1 -> "West";
            case 2 -> "Up";
            case 3 -> "Down";
            case 4 -> "South";
            case 5 -> "North";
            default -> "?";
        };
    }

    /**
     * Prepended to every page by buildHtml; defines the th-label, th-value and th-btn classes used
     * there.
     */
    private static final String STYLE = """
<style>
  .th-label { font-size: 13; color: #ffccbc; }
  .th-value { font-size: 14; color: #fbe9e7; font-weight: bold; }
  .th-btn   { background-color: #37474f; border-radius: 6; padding: 4 12;
              color: #eceff1; font-size: 12; }
</style>
""";
}
