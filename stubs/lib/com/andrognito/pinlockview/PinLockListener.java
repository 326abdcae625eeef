/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), which no registry serves:
 * the callback PinLockView reports the typed PIN to.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The typed PIN has reached the set length. */
    void onComplete(String pin);

    /** The last typed digit was deleted: nothing is typed any more. */
    void onEmpty();

    /** A digit was typed or deleted. */
    void onPinChange(int pinLength, String intermediatePin);
}
