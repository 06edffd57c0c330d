package com.NordeVo.PhosphorTech.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;

import org.joml.Vector3i;

/**
 * Wrapper that lazily looks for HyUI and binds ThrusterUIPage.openForced by
 * reflection. No HyUI class appears in its field/parameter signatures.
 */
public final class ThrusterUI {
    private ThrusterUI() {}

    private static volatile boolean sInitDone = false;
    private static boolean HYUI_PRESENT = false;
    private static Method mOpenForced;

    private static synchronized void ensureInit() {
        if (sInitDone) return;
        // Marked done before probing, so a failed probe is never retried.
        sInitDone = true;

        // The page links against HyUI through this class's own loader, so that is the loader
        // probed.
        try { Class.forName("au.ellie.hyui.builders.PageBuilder", true, ThrusterUI.class.getClassLoader()); HYUI_PRESENT = true; }
        catch (ClassNotFoundException ignored) {}
        if (HYUI_PRESENT) {
            try {
                Class<?> page = Class.forName("com.NordeVo.PhosphorTech.ui.ThrusterUIPage", true, ThrusterUI.class.getClassLoader());
                mOpenForced = page.getMethod("openForced", PlayerRef.class, Ref.class, Store.class, Vector3i.class);
            } catch (Exception e) {
                HytaleLogger.getLogger().atWarning().log("[ThrusterUI] init failed: " + e);
            }
        }
        if (!HYUI_PRESENT) HytaleLogger.getLogger().atWarning().log("[ThrusterUI] HyUI not found; UI disabled");
    }

    public static boolean isAvailable() {
        // Going through the synchronized init makes the plain fields written there visible to this
        // thread.
        ensureInit();
        return HYUI_PRESENT && mOpenForced != null;
    }

    public static void openForced(PlayerRef playerRef, Ref<EntityStore> entityRef, Store<EntityStore> store, Vector3i pos) {
        if (!isAvailable()) return;
        try {
            // The method is static, so no receiver is passed. Any failure is logged and never
            // rethrown.
            mOpenForced.invoke(null, playerRef, entityRef, store, pos);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[ThrusterUI] openForced failed: " + t.getMessage());
        }
    }
}
