/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint), which no registry
 * serves: the callback that receives the result of Reprint.authenticate.
 */
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    /**
     * The finger was recognised.
     *
     * @param moduleTag the tag() of the module that authenticated
     */
    void onSuccess(int moduleTag);

    /**
     * An attempt failed.
     *
     * @param failureReason the kind of failure
     * @param fatal         true when the authentication has ended; false when the sensor keeps
     *                      listening (e.g. an unrecognised finger)
     * @param errorMessage  a message that can be shown to the user (may be null)
     * @param moduleTag     the tag() of the module that reported it
     * @param errorCode     the module's own code for the failure
     */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                   CharSequence errorMessage, int moduleTag, int errorCode);
}
