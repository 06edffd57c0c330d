/*
 * Shows a per-player menu for a rotary pivot block: it locks one of six faces, toggles the pivot
 * on or off and clears its capture group. openForced records a session and calls renderPage, which
 * reads the pivot's state from RotaryPivotState.REGISTRY, builds HTML through buildHtml and binds
 * a listener to each button. Every button press changes the pivot, closes the current page and
 * renders a fresh one, so the marker and toggle always show the new state. SESSIONS ties each
 * player to the pivot and page currently shown, and is cleared on dismiss or when rendering
 * throws.
 */
package com.NordeVo.PhosphorTech.ui;

import au.ellie.hyui.builders.HyUIPage;
import au.ellie.hyui.builders.PageBuilder;

import com.NordeVo.PhosphorTech.blocks.RotaryPivotState;
import com.NordeVo.PhosphorTech.compat.VectorCompat;
import com.NordeVo.PhosphorTech.rotary.CaptureGroup;
import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

/**
 * Rotary Pivot UI built from HTML with HyUI's PageBuilder. Each button press
 * applies its action, closes the page and renders it again.
 */
public final class RotaryPivotUIPage {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RotaryPivotUIPage() {}

    /**
     * Per-player record of the pivot being edited; page stays null from openForced until
     * renderPage has opened the page and swapped in a new record.
     */
    private record Session(
            Ref<EntityStore> entRef,
            Store<EntityStore> store,
            Vector3i pos,
            HyUIPage page,
            World world
    ) {}

    /**
     * One entry per player, present from openForced until the page is dismissed or a render
     * throws.
     */
    private static final ConcurrentHashMap<PlayerRef, Session> SESSIONS = new ConcurrentHashMap<>();

    public static void openForced(PlayerRef playerRef,
                                  Ref<EntityStore> entRef,
                                  Store<EntityStore> store,
                                  Vector3i pos,
                                  World world) {
        // If the player's session already points at a position with the same key as this pivot,
        // the call returns without rendering a second page.
        Session prev = SESSIONS.get(playerRef);
        String key = VectorCompat.posKey(pos);
        if (prev != null && posKey(prev.pos()).equals(key)) {
            return; // already open at the same pivot
        }
        // The session must be stored before rendering, because the compute after builder.open only
        // fills in the page when an entry already exists.
        SESSIONS.put(playerRef, new Session(entRef, store, pos, null, world));
        renderPage(playerRef, entRef, store, pos, world);
    }

    /**
     * Joins the coordinates with commas, e.g. (1, -2, 3) becomes "1,-2,3".
     */
    private static String posKey(Vector3i v) {
        return v.x + "," + v.y + "," + v.z;
    }

    /**
     * Rebuilds the whole page from current pivot state; the button listeners call it again after
     * each action, so it also serves as the refresh step.
     */
    private static void renderPage(PlayerRef playerRef,
                                   Ref<EntityStore> entRef,
                                   Store<EntityStore> store,
                                   Vector3i pos,
                                   World world) {
        try {
            // Defaults used when no state exists at this position: -1 matches no face, so no
            // button gets the marker, and the toggle reads as enabled.
            int selected = -1;
            boolean enabled = true;
            // A failed lookup falls back to the defaults above, so the page still opens.
            try {
                RotaryPivotState st = RotaryPivotState.REGISTRY.get(VectorCompat.posKey(pos));
                if (st != null) {
                    selected = st.lockedFace;
                    enabled = st.enabled;
                }
            } catch (Throwable ignored) {}
            String html = buildHtml(selected, enabled);

            // The lifetime lets the player close the page by dismissing it or through interaction.
            PageBuilder builder = PageBuilder.pageForPlayer(playerRef)
                    .fromHtml(html)
                    .withLifetime(CustomPageLifetime.CanDismissOrCloseThroughInteraction);

            // Button i maps to faceOrder[i]; must match the order used in buildHtml.
            int[] faceOrder = {5, 4, 0, 1, 2, 3};
            // Button i locks face faceOrder[i] while showing labels[i] from buildHtml, e.g. button
            // 0 is labelled "N" and locks face 5, and button 4 is labelled "Up" and locks face 2.
            for (int i = 0; i < 6; i++) {
                final int face = faceOrder[i];
                final String id = "rp-btn-" + i;
                // Each listener captures its own face value, so the six buttons do not share the
                // loop variable.
                builder.addEventListener(id, CustomUIEventBindingType.Activating, (ignored, ctx) -> {
                    setLockedFace(playerRef, entRef, store, pos, face, world);
                    // Close and re-open to refresh visuals
                    ctx.getPage().ifPresent(p -> { try { p.close(); } catch (Throwable ignored2) {} });
                    renderPage(playerRef, entRef, store, pos, world);
                });
            }
            builder.addEventListener("rp-btn-toggle", CustomUIEventBindingType.Activating, (ignored, ctx) -> {
                toggleEnabled(pos);
                ctx.getPage().ifPresent(p -> { try { p.close(); } catch (Throwable ignored2) {} });
                renderPage(playerRef, entRef, store, pos, world);
            });
            builder.addEventListener("rp-btn-clear", CustomUIEventBindingType.Activating, (ignored, ctx) -> {
                clearGroup(entRef, store, pos, world);
                ctx.getPage().ifPresent(p -> { try { p.close(); } catch (Throwable ignored2) {} });
                renderPage(playerRef, entRef, store, pos, world);
            });
            // Dismissal drops the session, so the next openForced at the same pivot opens a page
            // again.
            builder.onDismiss((p, by) -> SESSIONS.remove(playerRef));
            HyUIPage page = builder.open(store);

            // Returning null when the entry is gone keeps a dismissed session from coming back;
            // otherwise the record is rebuilt to carry the newly opened page.
            SESSIONS.compute(playerRef, (k, s) -> {
                if (s == null) return null;
                return new Session(s.entRef(), s.store(), s.pos(), page, world);
            });
        } catch (Throwable t) {
            // Dropping the session after a failure lets a later openForced try again instead of
            // returning early.
            SESSIONS.remove(playerRef);
            HytaleLogger.getLogger().atWarning().log("[RotaryUI] renderPage failed: " + t);
        }
    }

    /**
     * Flips the pivot's enabled flag in place; does nothing when no state is registered at the
     * position.
     */
    private static void toggleEnabled(Vector3i pos) {
        try {
            RotaryPivotState st = RotaryPivotState.REGISTRY.get(VectorCompat.posKey(pos));
            if (st == null) return;
            st.enabled = !st.enabled;
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryUI] toggleEnabled failed: " + t);
        }
    }

    /**
     * Delegates the clearing to the pivot state and then tells the player; a failed message does
     * not undo the clear.
     */
    private static void clearGroup(Ref<EntityStore> entRef,
                                   Store<EntityStore> store,
                                   Vector3i pos,
                                   World world) {
        try {
            RotaryPivotState st = RotaryPivotState.REGISTRY.get(VectorCompat.posKey(pos));
            if (st == null) return;
            st.clearGroup(world);
            HytaleLogger.getLogger().atInfo().log("[RotaryUI] Cleared group at %s", pos);
            try { sendPlayerMessage(entRef, store, "Group cleared."); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryUI] clearGroup failed: " + t);
        }
    }

    /**
     * Locks the pivot to the chosen face, then links a capture group through the neighbouring
     * block on that face.
     */
    private static void setLockedFace(PlayerRef playerRef,
                                      Ref<EntityStore> entRef,
                                      Store<EntityStore> store,
                                      Vector3i pos,
                                      int face,
                                      World world) {
        try {
            String key = VectorCompat.posKey(pos);
            RotaryPivotState st = RotaryPivotState.REGISTRY.get(key);
            if (st == null) {
                HytaleLogger.getLogger().atWarning().log("[RotaryUI] No RotaryPivotState at %s", pos);
                return;
            }
            // A failed lock is ignored so the capture group is still assigned below.
            try { st.forceLock(world, face); } catch (Throwable ignored) {}
            HytaleLogger.getLogger().atInfo().log("[RotaryUI] Locked %s to face %d", pos, face);
            try {
                // FACE_OFFSETS[face] gives the step to the neighbouring block, which is added to
                // this pivot's coordinates.
                int[] d = RotaryPivotState.FACE_OFFSETS[face];
                Vector3i facePos = new Vector3i(pos.x + d[0], pos.y + d[1], pos.z + d[2]);
                RotaryPivotState other = RotaryPivotState.REGISTRY.get(VectorCompat.posKey(facePos));
                // When another pivot sits on that face, the neighbour is changed rather than this
                // pivot.
                if (other != null && other != st) {
                    // Adjacent pivot gets locked to the opposite face and joins this pivot's group.
                    int otherLocked = (face % 2 == 0) ? (face + 1) : (face - 1);
                    try { other.forceLock(world, otherLocked); } catch (Throwable ignored) {}
                    // The neighbour joins the group registered at this pivot's position, and a new
                    // one is created there if none exists.
                    CaptureGroup existing = CaptureGroupRegistry.getAt(pos);
                    if (existing != null) other.captureGroupId = existing.getId();
                    else other.captureGroupId = CaptureGroupRegistry.create(pos).getId();
                    HytaleLogger.getLogger().atInfo().log("[RotaryUI] Modified adjacent pivot at %s: locked face %d, group=%s",
                        facePos, otherLocked, other.captureGroupId == null ? "null" : other.captureGroupId.substring(0,8));
                    try { sendPlayerMessage(entRef, store, "Modified adjacent pivot: locked face " + otherLocked); } catch (Throwable ignored) {}
                } else {
                    // With no other pivot on the face, this pivot takes the group at the face
                    // position, reusing it or creating one.
                    CaptureGroup existing = CaptureGroupRegistry.getAt(facePos);
                    if (existing != null) st.captureGroupId = existing.getId();
                    else st.captureGroupId = CaptureGroupRegistry.create(facePos).getId();
                    HytaleLogger.getLogger().atInfo().log("[RotaryUI] Set capture group %s for pivot at %s",
                        st.captureGroupId == null ? "null" : st.captureGroupId.substring(0,8), pos);
                    try { sendPlayerMessage(entRef, store, "Locked to face " + face + "; group " + (st.captureGroupId == null ? "null" : st.captureGroupId.substring(0,8))); } catch (Throwable ignored) {}
                }
            } catch (Throwable t) {
                HytaleLogger.getLogger().atWarning().log("[RotaryUI] Failed to set capture group: " + t);
            }
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[RotaryUI] setLockedFace failed: " + t);
        }
    }

    /**
     * Tries three reflective routes in turn and returns after the first invocation that does not
     * throw; if all fail, the text is dropped without an error.
     */
    private static void sendPlayerMessage(Ref<EntityStore> entRef, Store<EntityStore> store, String text) {
        // Try PlayerRef first
        try {
            // Route one: any public one-argument method on the PlayerRef component whose
            // lower-cased name contains "send" or "notify", called with Message.raw(text);
            // Class.getMethods has no fixed order, so which match is tried first is not defined.
            Object prObj = store.getComponent(entRef, PlayerRef.getComponentType());
            if (prObj != null) {
                for (java.lang.reflect.Method m : prObj.getClass().getMethods()) {
                    String mn = m.getName().toLowerCase();
                    if (!(mn.contains("notify") || mn.contains("notification") || mn.contains("sendmessage") || mn.contains("send"))) continue;
                    if (m.getParameterCount() == 1) {
                        try { m.invoke(prObj, Message.raw(text)); return; } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Try known notification manager classes
        String[] candidates = new String[] {
            "com.hypixel.hytale.server.core.notification.NotificationManager",
            "com.hypixel.hytale.server.core.notifications.NotificationManager",
            "com.hypixel.hytale.server.core.notification.NotificationService",
            "com.hypixel.hytale.server.core.notification.Notifications"
        };
        // Route two: each listed class that loads is scanned for static methods with "notify" or
        // "send" in the name; a missing class just moves on to the next name.
        for (String cn : candidates) {
            try {
                Class<?> cls = Class.forName(cn);
                for (java.lang.reflect.Method m : cls.getMethods()) {
                    String mn = m.getName().toLowerCase();
                    if (!(mn.contains("notify") || mn.contains("send"))) continue;
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) continue;
                    try {
                        // try passing PlayerRef
                        Object prObj = store.getComponent(entRef, PlayerRef.getComponentType());
                        // Two-argument methods are tried first with the PlayerRef component and
                        // then with the Player component as the recipient.
                        if (prObj != null && m.getParameterCount() == 2) {
                            try { m.invoke(null, prObj, Message.raw(text)); return; } catch (Throwable ignored) {}
                        }
                        Object pObj = store.getComponent(entRef, Player.getComponentType());
                        if (pObj != null && m.getParameterCount() == 2) {
                            try { m.invoke(null, pObj, Message.raw(text)); return; } catch (Throwable ignored) {}
                        }
                        // One-argument methods get a Message first, then the plain string.
                        if (m.getParameterCount() == 1) {
                            try { m.invoke(null, Message.raw(text)); return; } catch (Throwable ignored) {}
                            try { m.invoke(null, text); return; } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (ClassNotFoundException ignored) {} catch (Throwable ignored) {}
        }

        // Fallback: try Player.sendMessage(Message)
        try {
            // Route three: the Player component's public one-argument sendMessage method, called
            // with a Message.
            Player player = store.getComponent(entRef, Player.getComponentType());
            if (player != null) {
                for (java.lang.reflect.Method m : player.getClass().getMethods()) {
                    if (!"sendMessage".equals(m.getName())) continue;
                    if (m.getParameterCount() == 1) {
                        try { m.invoke(player, Message.raw(text)); return; } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the page HTML: one container with a title, six face buttons,
     * the enable toggle and the Clear Group button stacked in a single column.
     */
    private static String buildHtml(int selected, boolean enabled) {
        // labels and faceOrder must match the faceOrder in renderPage, because the button ids
        // carry the index i and the listeners map that index to a face.
        String[] labels = {"N", "S", "E", "W", "Up", "Down"};
        int[] faceOrder = {5, 4, 0, 1, 2, 3};
        // The toggle's background and text show the current enabled flag, with one style for
        // enabled and another for disabled.
        String toggleStyle = enabled
            ? "background-color: #2e7d32; border-radius: 6;"
            : "background-color: #b71c1c; border-radius: 6;";
        String toggleLabel = enabled ? "⏸ Enabled" : "▶ Disabled";
        StringBuilder sb = new StringBuilder();
        // Outer wrapper centered on screen.
        sb.append("<div style=\"anchor-width:100%; anchor-height:100%; horizontal-align:center; vertical-align:middle;\">\n");
        sb.append("  <div class=\"decorated-container\" data-hyui-title=\"Rotary Pivot\" style=\"anchor-height:360; anchor-width:300;\">\n");
        sb.append("    <div class=\"container-contents\" style=\"layout-mode:Top; padding:12;\">\n");
        // Header label sits at top of the container-contents.
        sb.append("      <p class=\"title-label\">Rotary Pivot</p>\n");
        // Buttons column — single layout-mode:Top that stacks the 6 face
        // buttons, the toggle and the Clear Group button.
        sb.append("      <div style=\"layout-mode:Top; horizontal-align:center; padding-top:8;\">\n");
        // Ids rp-btn-0 to rp-btn-5 are the ids renderPage binds, and the marker goes on the button
        // whose mapped face equals selected, e.g. selected 0 marks button 2, labelled "E".
        for (int i = 0; i < 6; i++) {
            int face = faceOrder[i];
            String mark = (face == selected) ? "● " : "";
            sb.append(String.format("<button id=\"rp-btn-%d\" style=\"anchor-width:200; anchor-height:34; margin:4;\">%s%s</button>\n",
                i, mark, labels[i]));
        }
        // The toggle's style is added after the shared size and margin, so its background sits
        // alongside them.
        sb.append(String.format("<button id=\"rp-btn-toggle\" style=\"anchor-width:200; anchor-height:34; margin:4; %s\">%s</button>\n",
            toggleStyle, toggleLabel));
        // The id rp-btn-clear must match the listener bound in renderPage.
        sb.append("<button id=\"rp-btn-clear\" style=\"anchor-width:200; anchor-height:34; margin:4;\">Clear Group</button>\n");
        // These four closing tags end the button column, the contents, the decorated container and
        // the outer wrapper, in that order.
        sb.append("      </div>\n");
        sb.append("    </div>\n");
        sb.append("  </div>\n");
        sb.append("</div>\n");
        return sb.toString();
    }
}
