/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint), which no registry
 * serves: the interface of a fingerprint back end that Reprint hands its calls to (the app's
 * own com.bradezo.mypassword.common.crypto.FingerprintModule implements it).
 */
package com.github.ajalt.reprint.core;

import android.support.v4.os.CancellationSignal;

public interface ReprintModule {
    /** Whether the device has fingerprint hardware this module can use. */
    boolean isHardwarePresent();

    /** Whether at least one fingerprint is enrolled. */
    boolean hasFingerprintRegistered();

    /**
     * Starts an authentication that reports to the listener until it ends or the signal is
     * cancelled; the predicate decides whether a failed attempt is retried.
     */
    void authenticate(CancellationSignal cancellationSignal, AuthenticationListener listener,
                      Reprint.RestartPredicate restartPredicate);

    /** A number identifying this module, passed back to the listener. */
    int tag();
}
