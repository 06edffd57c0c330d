package com.NordeVo.PhosphorTech.physics;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Free-physics worker thread.
 *
 * <p>Integrates all active {@link FreePhysicsCluster} instances off the main
 * server thread via {@link FreePhysicsClusterManager#computeStep(float)}.</p>
 *
 * <p>The main tick thread calls {@link #triggerTick(float)} to release a
 * semaphore permit; the worker waits on that permit and runs one step per
 * permit.</p>
 */
public final class FreePhysicsThread extends Thread {

    /**
     * The field is volatile so the unlocked checks in ensureStarted and triggerTick see the
     * instance written under the lock.
     */
    private static volatile FreePhysicsThread instance;

    private final Semaphore signal = new Semaphore(0);
    private volatile boolean running = true;
    /**
     * This is seeded with 1/60 s until the first triggerTick.
     */
    private final AtomicReference<Float> pendingDt =
            new AtomicReference<>(0.016666668f);

    private FreePhysicsThread() {
        super("phosphortech-free-physics");
        // As a daemon, the thread never keeps the JVM alive.
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    /** Ensure the worker thread is running (idempotent). */
    public static void ensureStarted() {
        // Fast path: field is already set and the thread is still alive and not shut down.
        if (instance != null && instance.running && instance.isAlive()) return;
        synchronized (FreePhysicsThread.class) {
            // This also replaces a thread that has exited or been shut down, even one still
            // finishing its last step.
            if (instance != null && instance.running && instance.isAlive()) return; // double-check
            instance = new FreePhysicsThread();
            instance.start();
        }
    }

    /**
     * Called by the main physics tick thread to kick off the next physics step.
     */
    public static void triggerTick(float dt) {
        final FreePhysicsThread t = instance;
        if (t == null || !t.running) return;
        // dt is overwritten even when no permit is released. A step reads only the latest value,
        // so earlier values set between steps are lost.
        t.pendingDt.set(dt);
        // Only if worker is not already preparing a step
        if (t.signal.availablePermits() == 0) {
            // Permits stay at most one: a trigger while a permit is pending is dropped, and a
            // trigger during a running step queues exactly one more.
            t.signal.release();
        }
    }

    /** Gracefully shut the worker thread down. */
    public static void shutdown() {
        final FreePhysicsThread t = instance;
        if (t != null) {
            t.running = false;
            // The interrupt wakes a worker blocked in acquire. If it arrives during a step,
            // running=false ends the loop after that step.
            t.interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                signal.acquire();
            } catch (InterruptedException e) {
                break;
            }
            try {
                // Throwable is caught so one failed step does not end the thread.
                FreePhysicsClusterManager.computeStep(pendingDt.get());
            } catch (Throwable t) {
                System.err.println("[FreePhysicsThread] compute step: " + t);
            }
        }
    }
}
