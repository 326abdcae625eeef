/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint), which no registry
 * serves: the reasons a fingerprint authentication can fail, as reported to an
 * AuthenticationListener and passed to a Reprint.RestartPredicate.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    /** The failure has no more specific reason. */
    UNKNOWN,
    /** No fingerprint hardware, or no module registered with Reprint. */
    HARDWARE_UNAVAILABLE,
    /** The sensor could not read the finger (dirty sensor, partial touch, ...). */
    SENSOR_FAILED,
    /** The authentication timed out before a finger was read. */
    TIMEOUT,
    /** Too many failed attempts: the sensor is locked for a while. */
    LOCKED_OUT,
    /** A finger was read but did not match an enrolled fingerprint. */
    AUTHENTICATION_FAILED
}
