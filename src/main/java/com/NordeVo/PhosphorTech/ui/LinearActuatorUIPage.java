package com.NordeVo.PhosphorTech.ui;

import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.HyUIStyle;
import au.ellie.hyui.builders.LabelBuilder;
import au.ellie.hyui.builders.PageBuilder;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.joml.Vector3i;

/**
 * Linear Actuator UI built from HTML with HyUI's PageBuilder. Each button press
 * applies its action and rewrites the value labels in place; the actuator's tick
 * calls tickRefresh to keep phase, joules and chains current.
 */
public final class LinearActuatorUIPage {

    private LinearActuatorUIPage() {}

    /**
     * One open Linear Actuator page per player. page is null until builder.open has returned.
     * shown is the summary last written by tickRefresh, so an unchanged state sends nothing.
     */
    private record Session(
            Ref<EntityStore> entRef,
            Store<EntityStore> store,
            Vector3i pos,
            HyUIPage page,
            World world,
            String shown
    ) {}

    /**
     * Keyed by player, so each player has at most one tracked session.
     */
    private static final ConcurrentHashMap<PlayerRef, Session> SESSIONS = new ConcurrentHashMap<>();

    // Button i maps to FACE_ORDER[i], for both the lock and the stroke row.
    private static final int[] FACE_ORDER = {5, 4, 0, 1, 2, 3};
    private static final String[] FACE_BUTTON_LABELS = {"N", "S", "E", "W", "Up", "Down"};

    public static void openForced(PlayerRef playerRef,
                                  Ref<EntityStore> entRef,
                                  Store<EntityStore> store,
                                  Vector3i pos,
                                  World world) {
        Session prev = SESSIONS.get(playerRef);
        String key = VectorCompat.posKey(pos);
        // A repeated interaction at the same actuator does not stack a second page.
        if (prev != null && VectorCompat.posKey(prev.pos()).equals(key)) {
            return; // already open at the same actuator
        }
        // The session is stored with a null page first; renderPage fills in the page only if this
        // entry still exists when the page has opened.
        SESSIONS.put(playerRef, new Session(entRef, store, pos, null, world, null));
        renderPage(playerRef, entRef, store, pos, world);
    }

    /**
     * Called from the actuator's tick. Writes the labels of every page open at pos, only when
     * what they show has changed. Never throws.
     */
    public static void tickRefresh(LinearActuatorState st, Vector3i pos) {
        if (SESSIONS.isEmpty() || st == null || pos == null) return;
        try {
            String key = VectorCompat.posKey(pos);
            for (Map.Entry<PlayerRef, Session> e : SESSIONS.entrySet()) {
                Session s = e.getValue();
                if (s.page() == null || !VectorCompat.posKey(s.pos()).equals(key)) continue;
                String now = summary(st);
                if (now.equals(s.shown())) continue;
                try { refreshLabels(s.page(), st); } catch (Throwable ignored) {}
                SESSIONS.replace(e.getKey(), s,
                        new Session(s.entRef(), s.store(), s.pos(), s.page(), s.world(), now));
            }
        } catch (Throwable ignored) {}
    }

    private static void renderPage(PlayerRef playerRef,
                                   Ref<EntityStore> entRef,
                                   Store<EntityStore> store,
                                   Vector3i pos,
                                   World world) {
        try {
            // Null when no state is registered; buildHtml then shows defaults.
            LinearActuatorState s = LinearActuatorState.REGISTRY.get(VectorCompat.posKey(pos));

            PageBuilder builder = PageBuilder.pageForPlayer(playerRef)
                    .fromHtml(buildHtml(s))
                    .withLifetime(CustomPageLifetime.CanDismissOrCloseThroughInteraction);

            for (int i = 0; i < 6; i++) {
                final int face = FACE_ORDER[i];
                onClick(builder, "la-btn-lock-" + i, pos, st -> {
                    try { st.forceLock(world, face); } catch (Throwable t) {
                        HytaleLogger.getLogger().atWarning().log("[LinearUI] forceLock failed: " + t);
                    }
                });
                onClick(builder, "la-btn-stroke-" + i, pos, st -> st.forceStrokeFace(face));
            }
            // Stroke distance never goes below one block.
            onClick(builder, "la-btn-dist-down", pos, st -> st.strokeDistance = Math.max(1, st.strokeDistance - 1));
            onClick(builder, "la-btn-dist-up", pos, st -> st.strokeDistance = st.strokeDistance + 1);
            onClick(builder, "la-btn-toggle", pos, st -> st.enabled = !st.enabled);
            onClick(builder, "la-btn-physics", pos, st -> {
                try { st.setFreePhysics(world, !st.freePhysics); } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log("[LinearUI] setFreePhysics failed: " + t);
                }
            });
            onClick(builder, "la-btn-clear", pos, st -> {
                try { st.clearGroup(world); } catch (Throwable t) {
                    HytaleLogger.getLogger().atWarning().log("[LinearUI] clearGroup failed: " + t);
                }
                HytaleLogger.getLogger().atInfo().log("[LinearUI] Cleared group at %s", pos);
            });
            // Dismissing the page clears the session, so the next openForced renders again even at
            // the same actuator.
            builder.onDismiss((p, by) -> SESSIONS.remove(playerRef));
            HyUIPage page = builder.open(store);

            // compute never creates a session: if onDismiss removed the entry while the page was
            // opening, it stays removed and the new page is not recorded.
            SESSIONS.compute(playerRef, (k, s2) -> {
                if (s2 == null) return null;
                return new Session(s2.entRef(), s2.store(), s2.pos(), page, world, null);
            });
        } catch (Throwable t) {
            // Removing the session after a failed render keeps the early return in openForced from
            // blocking the next attempt to open.
            SESSIONS.remove(playerRef);
            HytaleLogger.getLogger().atWarning().log("[LinearUI] renderPage failed: " + t);
        }
    }

    /**
     * On a click, the change goes to whatever actuator is registered at pos by then, and the page
     * shows the result; a click after that actuator is gone changes nothing.
     */
    private static void onClick(PageBuilder builder, String id, Vector3i pos,
                                Consumer<LinearActuatorState> change) {
        builder.addEventListener(id, CustomUIEventBindingType.Activating, (ignored, ctx) -> {
            LinearActuatorState st = LinearActuatorState.REGISTRY.get(VectorCompat.posKey(pos));
            if (st == null) return;
            change.accept(st);
            ctx.getPage().ifPresent(p -> refreshLabels(p, st));
        });
    }

    /**
     * Pushes the current state into the labels that buildHtml rendered. Texts and colours must
     * match buildHtml so that a refresh and a fresh open look the same.
     */
    private static void refreshLabels(HyUIPage page, LinearActuatorState s) {
        page.getById("la-phase-val", LabelBuilder.class).ifPresent(lb -> lb.withText(phaseLabel(s.phase)));
        page.getById("la-joules-val", LabelBuilder.class).ifPresent(lb -> lb.withText(joulesText(s)));
        page.getById("la-chains-val", LabelBuilder.class).ifPresent(lb -> lb.withText(String.valueOf(chainCount(s))));
        page.getById("la-lock-val", LabelBuilder.class).ifPresent(lb -> lb.withText(faceLabel(s.lockedFace)));
        page.getById("la-stroke-val", LabelBuilder.class).ifPresent(lb -> lb.withText(faceLabel(s.strokeFace)));
        page.getById("la-dist-val", LabelBuilder.class).ifPresent(lb -> lb.withText(String.valueOf(s.strokeDistance)));
        page.getById("la-enabled-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.enabled ? "ON" : "OFF")
                  .withStyle(new HyUIStyle().setTextColor(onOffColor(s.enabled))));
        page.getById("la-physics-val", LabelBuilder.class).ifPresent(lb ->
                lb.withText(s.freePhysics ? "ON" : "OFF")
                  .withStyle(new HyUIStyle().setTextColor(onOffColor(s.freePhysics))));
        page.updatePage(false);
    }

    /** Everything refreshLabels shows, in one string. */
    private static String summary(LinearActuatorState s) {
        return s.phase + "|" + joulesText(s) + "|" + chainCount(s) + "|" + s.lockedFace + "|" + s.strokeFace
                + "|" + s.strokeDistance + "|" + s.enabled + "|" + s.freePhysics;
    }

    private static String joulesText(LinearActuatorState s) {
        return String.format("%.1f / %.0f J", s.joulesStored, LinearActuatorState.JOULE_CAPACITY);
    }

    /** Quantity in slot 0, counted the way the actuator counts it before a stroke. */
    private static int chainCount(LinearActuatorState s) {
        if (s.chainInventory == null) return 0;
        ItemStack chains = s.chainInventory.getItemStack((short) 0);
        return chains != null && !chains.isEmpty() ? chains.getQuantity() : 0;
    }

    /**
     * Phase numbers as stored by LinearActuatorState.
     */
    private static String phaseLabel(int phase) {
        return switch (phase) {
            case 0 -> "Idle";
            case 1 -> "Locked";
            case 2 -> "Extending";
            case 3 -> "Retracting";
            case 4 -> "Restoring (extend)";
            case 5 -> "Restoring (retract)";
            case 6 -> "Free physics";
            default -> "?";
        };
    }

    /**
     * -1 (no face) shows as "None".
     */
    private static String faceLabel(int face) {
        return switch (face) {
            case 0 -> "East";
            case 1 -> "West";
            case 2 -> "Up";
            case 3 -> "Down";
            case 4 -> "South";
            case 5 -> "North";
            case -1 -> "None";
            default -> "?";
        };
    }

    private static String onOffColor(boolean on) {
        return on ? "#66bb6a" : "#ef9a9a";
    }

    /**
     * Builds the page HTML: the status rows, a row of face buttons each for the lock and the
     * stroke face, the distance buttons, the two toggles and the Clear Group button.
     */
    private static String buildHtml(LinearActuatorState s) {
        // Defaults when no state exists match the actuator's field defaults.
        String phase    = s != null ? phaseLabel(s.phase) : phaseLabel(0);
        String joules   = s != null ? joulesText(s) : String.format("%.1f / %.0f J", 0.0, LinearActuatorState.JOULE_CAPACITY);
        int chains      = s != null ? chainCount(s) : 0;
        String lock     = faceLabel(s != null ? s.lockedFace : -1);
        String stroke   = faceLabel(s != null ? s.strokeFace : -1);
        int distance    = s != null ? s.strokeDistance : 1;
        boolean enabled = s == null || s.enabled;
        boolean physics = s != null && s.freePhysics;

        StringBuilder sb = new StringBuilder();
        // Outer wrapper centered on screen.
        sb.append("<div style=\"anchor-width:100%; anchor-height:100%; horizontal-align:center; vertical-align:middle;\">\n");
        sb.append("  <div class=\"decorated-container\" data-hyui-title=\"Linear Actuator\" style=\"anchor-height:560; anchor-width:420;\">\n");
        sb.append("    <div class=\"container-contents\" style=\"layout-mode:Top; padding:12;\">\n");
        sb.append("      <p class=\"title-label\">Linear Actuator</p>\n");
        appendRow(sb, "Phase", "la-phase-val", phase, null);
        appendRow(sb, "Joules", "la-joules-val", joules, null);
        appendRow(sb, "Chains", "la-chains-val", String.valueOf(chains), null);

        appendRow(sb, "Lock face", "la-lock-val", lock, null);
        appendFaceButtons(sb, "la-btn-lock-");
        appendRow(sb, "Stroke face", "la-stroke-val", stroke, null);
        appendFaceButtons(sb, "la-btn-stroke-");

        // Distance row: label, then − value + in one line.
        sb.append("      <div style=\"layout-mode:Left; vertical-align:middle; margin:4;\">\n");
        sb.append("        <p style=\"anchor-width:160;\">Stroke distance</p>\n");
        sb.append("        <button id=\"la-btn-dist-down\" style=\"anchor-width:40; anchor-height:30; margin:2;\">\u2212</button>\n");
        sb.append(String.format("        <p id=\"la-dist-val\" style=\"margin:6; font-weight:bold;\">%d</p>\n", distance));
        sb.append("        <button id=\"la-btn-dist-up\" style=\"anchor-width:40; anchor-height:30; margin:2;\">+</button>\n");
        sb.append("      </div>\n");

        appendRow(sb, "Enabled", "la-enabled-val", enabled ? "ON" : "OFF", onOffColor(enabled));
        appendRow(sb, "Free physics", "la-physics-val", physics ? "ON" : "OFF", onOffColor(physics));

        sb.append("      <div style=\"layout-mode:Left; horizontal-align:center; padding-top:8;\">\n");
        sb.append("        <button id=\"la-btn-toggle\" style=\"anchor-width:120; anchor-height:34; margin:4;\">Toggle Enabled</button>\n");
        sb.append("        <button id=\"la-btn-physics\" style=\"anchor-width:120; anchor-height:34; margin:4;\">Toggle Physics</button>\n");
        sb.append("        <button id=\"la-btn-clear\" style=\"anchor-width:120; anchor-height:34; margin:4;\">Clear Group</button>\n");
        sb.append("      </div>\n");
        sb.append("    </div>\n");
        sb.append("  </div>\n");
        sb.append("</div>\n");
        return sb.toString();
    }

    /** One "name: value" line; the value label carries the id refreshLabels writes to. */
    private static void appendRow(StringBuilder sb, String name, String valueId, String value, String color) {
        String colorStyle = color != null ? " color:" + color + ";" : "";
        sb.append("      <div style=\"layout-mode:Left; vertical-align:middle; margin:4;\">\n");
        sb.append(String.format("        <p style=\"anchor-width:160;\">%s</p>\n", name));
        sb.append(String.format("        <p id=\"%s\" style=\"font-weight:bold;%s\">%s</p>\n", valueId, colorStyle, value));
        sb.append("      </div>\n");
    }

    /** Six face buttons in one row, ids prefix0..prefix5 in FACE_ORDER order. */
    private static void appendFaceButtons(StringBuilder sb, String idPrefix) {
        sb.append("      <div style=\"layout-mode:Left; horizontal-align:center;\">\n");
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("        <button id=\"%s%d\" style=\"anchor-width:56; anchor-height:30; margin:2;\">%s</button>\n",
                idPrefix, i, FACE_BUTTON_LABELS[i]));
        }
        sb.append("      </div>\n");
    }
}
