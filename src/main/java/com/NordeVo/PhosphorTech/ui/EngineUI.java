/*
 * Gives the rest of the mod a way to open the engine UI without linking to HyUI directly. The
 * first call to isAvailable or openForced runs a one-time search for HyUI's PageBuilder class,
 * first along classloader chains and then in jars in a local Mods folder. When HyUI is found, it
 * resolves EngineUIPage.openForced by reflection. openForced then calls that method, or does
 * nothing when setup failed, so callers never touch HyUI types.
 */
package com.NordeVo.PhosphorTech.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3i;

/**
 * Wrapper that lazily looks for HyUI and binds EngineUIPage.openForced by
 * reflection. No HyUI class appears in its field/parameter signatures.
 */
public final class EngineUI {
    private EngineUI() {}

    private static volatile boolean sInitDone = false;
    /**
     * This field and mOpenForced are written only inside synchronized ensureInit, and every reader
     * calls ensureInit first, so readers see those writes.
     */
    private static boolean HYUI_PRESENT = false;
    private static Method mOpenForced;

    private static synchronized void ensureInit() {
        if (sInitDone) return;
        // The flag is set before any work, so a failed search is never retried and every later
        // call returns at once.
        sInitDone = true;

        // Look for a classloader that can see HyUI, then fall back to the known loaders.
        ClassLoader hyuiCl = findHyuiClassLoader();
        if (hyuiCl != null) {
            // initialize=true also runs PageBuilder's static setup; the class loading counts as
            // proof that HyUI is present.
            try { Class.forName("au.ellie.hyui.builders.PageBuilder", true, hyuiCl); HYUI_PRESENT = true; }
            catch (ClassNotFoundException ignored) {}
        }
        if (!HYUI_PRESENT) {
            for (ClassLoader cl : enumerateClassLoaders()) {
                try { Class.forName("au.ellie.hyui.builders.PageBuilder", true, cl); HYUI_PRESENT = true; break; }
                catch (ClassNotFoundException ignored) {}
            }
        }
        if (HYUI_PRESENT) {
            try {
                // HyUI on any loader is enough to count as present, but the page class is resolved
                // through this class's own loader. If that fails, linkage errors included, only a
                // warning is logged and isAvailable stays false.
                Class<?> page = Class.forName("com.NordeVo.PhosphorTech.ui.EngineUIPage", true, EngineUI.class.getClassLoader());
                // The parameter list must match exactly (PlayerRef, Ref, Store, Vector3i), or
                // getMethod throws and only a warning is logged.
                mOpenForced = page.getMethod("openForced", PlayerRef.class, Ref.class, Store.class, Vector3i.class);
            } catch (Exception | LinkageError e) {
                HytaleLogger.getLogger().atWarning().log("[EngineUI] init failed: " + e);
            }
        }
        if (!HYUI_PRESENT) HytaleLogger.getLogger().atWarning().log("[EngineUI] HyUI not found on any classloader; UI disabled");
    }

    private static ClassLoader findHyuiClassLoader() {
        try {
            ClassLoader sys = ClassLoader.getSystemClassLoader();
            // Walks from the system loader up through its parents, returning the first one that
            // sees PageBuilder without initialising it.
            while (sys != null) {
                try { Class.forName("au.ellie.hyui.builders.PageBuilder", false, sys); return sys; }
                catch (ClassNotFoundException e) { sys = sys.getParent(); }
            }
        } catch (Throwable ignored) {}
        // Fallback: probe HyUI jars in the local Mods folder directly.
        try {
            // Built with backslash separators under user.home; where that folder is not a
            // directory, the jar probe is skipped and null is returned.
            String modsRoot = System.getProperty("user.home") + "\\AppData\\Roaming\\Hytale\\data\\pre-release\\Mods";
            File modsDir = new File(modsRoot);
            if (modsDir.isDirectory()) {
                for (File jar : modsDir.listFiles((d, n) -> n.toLowerCase().contains("hyui") && n.endsWith(".jar"))) {
                    try {
                        URL url = jar.toURI().toURL();
                        // The probe loader uses this class's loader as its parent, so HyUI classes
                        // loaded through it can still reach this mod's classes.
                        URLClassLoader probe = new URLClassLoader(new URL[]{url}, EngineUI.class.getClassLoader());
                        // A loader that finds PageBuilder is returned still open; a loader that
                        // misses is closed.
                        try { Class.forName("au.ellie.hyui.builders.PageBuilder", true, probe); return probe; } catch (ClassNotFoundException ignored) { probe.close(); }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static List<ClassLoader> enumerateClassLoaders() {
        List<ClassLoader> out = new ArrayList<>();
        // This class's loader chain comes first, then any context-loader ancestors not already
        // listed, and the system loader last even if it repeats.
        for (ClassLoader c = EngineUI.class.getClassLoader(); c != null; c = c.getParent()) out.add(c);
        for (ClassLoader tccl = Thread.currentThread().getContextClassLoader(); tccl != null; tccl = tccl.getParent()) {
            if (!out.contains(tccl)) out.add(tccl);
        }
        try { out.add(ClassLoader.getSystemClassLoader()); } catch (Throwable ignored) {}
        return out;
    }

    public static boolean isAvailable() {
        ensureInit();
        // Both checks are needed, because HyUI can be present while the page method failed to
        // bind.
        return HYUI_PRESENT && mOpenForced != null;
    }

    public static void openForced(PlayerRef playerRef, Ref<?> entityRef, Store<?> store, Vector3i pos) {
        if (!isAvailable()) return;
        try {
            // The null receiver works because openForced is static. Any failure, including one
            // thrown inside the page, is logged by message only and never reaches the caller.
            mOpenForced.invoke(null, playerRef, entityRef, store, pos);
        } catch (Throwable t) {
            HytaleLogger.getLogger().atWarning().log("[EngineUI] openForced failed: " + t.getMessage());
        }
    }
}
