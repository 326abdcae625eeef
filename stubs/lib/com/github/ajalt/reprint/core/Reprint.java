/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint), which no registry
 * serves: the static entry point. It keeps one registered ReprintModule and hands every call to
 * it; authenticate() gives the module a fresh CancellationSignal that cancelAuthentication()
 * cancels. With no module registered, there is no hardware and authentication fails at once.
 */
package com.github.ajalt.reprint.core;

import android.support.v4.os.CancellationSignal;

public final class Reprint {

    /** Decides whether an authentication that failed with the given reason starts again. */
    public interface RestartPredicate {
        /**
         * @param reason       why the attempt failed
         * @param restartCount how many times it has been restarted so far
         * @return true to try again, false to give up
         */
        boolean invoke(AuthenticationFailureReason reason, int restartCount);
    }

    /** How many times a timed-out or unreadable attempt is restarted by default. */
    private static final int DEFAULT_MAX_RESTARTS = 5;

    /** Restarts after a timeout or an unreadable finger, a few times at most. */
    private static final RestartPredicate DEFAULT_RESTART_PREDICATE = new RestartPredicate() {
        @Override
        public boolean invoke(AuthenticationFailureReason reason, int restartCount) {
            return (reason == AuthenticationFailureReason.TIMEOUT
                    || reason == AuthenticationFailureReason.SENSOR_FAILED)
                    && restartCount < DEFAULT_MAX_RESTARTS;
        }
    };

    private static ReprintModule module;
    private static CancellationSignal cancellationSignal;

    private Reprint() {
    }

    /** Registers the module that does the work; a later registration replaces an earlier one. */
    public static synchronized void registerModule(ReprintModule reprintModule) {
        if (reprintModule == null || reprintModule == module) {
            return;
        }
        cancelAuthentication();
        module = reprintModule;
    }

    /** Whether a module is registered and it finds fingerprint hardware. */
    public static boolean isHardwarePresent() {
        ReprintModule current = currentModule();
        return current != null && current.isHardwarePresent();
    }

    /** Whether a module is registered and at least one fingerprint is enrolled. */
    public static boolean hasFingerprintRegistered() {
        ReprintModule current = currentModule();
        return current != null && current.hasFingerprintRegistered();
    }

    /**
     * Starts an authentication with the registered module, reporting to the listener. A
     * timed-out or unreadable attempt is restarted a few times. An authentication still running is
     * cancelled first.
     */
    public static void authenticate(AuthenticationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        ReprintModule current;
        CancellationSignal signal;
        synchronized (Reprint.class) {
            current = module;
            if (current == null) {
                signal = null;
            } else {
                cancelAuthentication();
                signal = new CancellationSignal();
                cancellationSignal = signal;
            }
        }
        if (current == null) {
            listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true,
                    "Fingerprint hardware unavailable", 0, 0);
            return;
        }
        current.authenticate(signal, listener, DEFAULT_RESTART_PREDICATE);
    }

    /** Cancels the authentication in progress, if any. */
    public static synchronized void cancelAuthentication() {
        CancellationSignal signal = cancellationSignal;
        cancellationSignal = null;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
    }

    private static synchronized ReprintModule currentModule() {
        return module;
    }
}
