/*
 * Holds the loading-screen phase, message and progress fraction as one immutable Snapshot in an
 * AtomicReference, so a writer replaces all three fields at once and a reader on another thread
 * never sees fields from two different updates.
 */
package com.fennodor.clientlock.sync;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe status holder for rendering on the splash/loading screen.
 */
public final class SplashStatus {

    public enum Phase {
        IDLE,
        APPLY_PENDING,
        SCANNING_LOCAL,
        CONTACTING_SERVER,
        DOWNLOADING,
        VERIFYING,
        IN_SYNC,
        RESTART_REQUIRED,
        ERROR
    }

    public record Snapshot(Phase phase, String message, double progress) {
    }

    private static final AtomicReference<Snapshot> SNAPSHOT = new AtomicReference<>(new Snapshot(Phase.IDLE, "", 0.0d));

    private SplashStatus() {
    }

    public static void set(Phase phase, String message, double progress) {
        if (message == null) message = "";
        // Progress is clamped to 0..1; e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
        double p = Math.max(0.0d, Math.min(1.0d, progress));
        SNAPSHOT.set(new Snapshot(phase, message, p));
    }

    public static Snapshot get() {
        return SNAPSHOT.get();
    }
}
