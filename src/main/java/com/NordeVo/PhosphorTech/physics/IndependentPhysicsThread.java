package com.NordeVo.PhosphorTech.physics;

import java.util.concurrent.Semaphore;

/**
 * Single worker thread shared by all {@link IndependentPhysicsCluster} instances.
 *
 * <p>Each tick, {@link FreePhysicsClusterManager} signals this thread to step
 * every active cluster.  Clusters run concurrently with the
 * {@link FreePhysicsThread} and other server-side work.</p>
 *
 * <p>Uses a semaphore so the main tick thread can hand off work and
 * immediately move on.  The worker sleeps between ticks.</p>
 */
public final class IndependentPhysicsThread extends Thread {

    /**
     * The field is volatile so the unlocked checks see the instance written under the lock.
     */
    private static volatile IndependentPhysicsThread instance;

    private final Semaphore signal  = new Semaphore(0);
    private volatile boolean running = true;

    private IndependentPhysicsThread() {
        super("phosphortech-indep-physics");
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY - 1); // slightly below normal, yield to server work
    }

    /** Ensure the worker thread is running (idempotent). */
    public static void ensureStarted() {
        if (instance != null && instance.running && instance.isAlive()) return;
        synchronized (IndependentPhysicsThread.class) {
            // This also replaces a thread that has exited or is still finishing its last step
            // after shutdown.
            if (instance != null && instance.running && instance.isAlive()) return;
            instance = new IndependentPhysicsThread();
            instance.start();
        }
    }

    /**
     * Called by the main tick thread to kick off one physics step for all active clusters.
     * Returns immediately; the worker thread processes them concurrently.
     */
    public static void triggerTick() {
        IndependentPhysicsThread t = instance;
        // This does nothing until ensureStarted has run, or once shutdown has cleared running.
        if (t == null || !t.running) return;
        // Only release a permit if the worker has already consumed the previous one,
        // preventing queue build-up if physics takes longer than one server tick.
        if (t.signal.availablePermits() == 0) {
            // Permits therefore never exceed one. A trigger arriving during a running step still
            // queues one more step.
            t.signal.release();
        }
    }

    /** Graceful shutdown. */
    public static void shutdown() {
        IndependentPhysicsThread t = instance;
        // The interrupt wakes a blocked acquire; a step already in progress finishes first.
        if (t != null) { t.running = false; t.interrupt(); }
    }

    @Override
    public void run() {
        while (running) {
            try {
                signal.acquire();
            } catch (InterruptedException ignored) {
                break;
            }
            // ACTIVE is copied at the start of each step, so clusters added or removed mid-step
            // take effect on the next step.
            for (IndependentPhysicsCluster c
                    : IndependentPhysicsCluster.ACTIVE.values().toArray(new IndependentPhysicsCluster[0])) {
                // Each cluster is guarded separately so one failure does not skip the remaining
                // clusters.
                try {
                    c.stepPhysics();
                } catch (Throwable t) {
                    System.err.println("[PhysicsThread] cluster " + c.id + ": " + t);
                }
            }
        }
    }
}
