/*
 * Models the unlock session as a thread's lifetime: restart starts a thread that sleeps one second
 * up to 100 times, so isActive stays true for roughly 100 seconds unless terminate or another
 * restart interrupts it. The static instance and one-time password are shared by all callers.
 */
package com.bradezo.mypassword.common.util;

public class SessionManager extends Thread {
    private static SessionManager instance = null;
    // The hashed PIN of the unlock session: kept in memory only, never written to the preferences.
    private static String onetimePassword = null;

    public static String getOnetimePassword() {
        return onetimePassword;
    }

    public static void setOnetimePassword(String hashedPin) {
        onetimePassword = hashedPin;
    }

    @SuppressWarnings("WeakerAccess")
    public static SessionManager getInstance() {
        if (instance == null) {
            // A thread created here is not started, so isActive reports false until restart runs.
            instance = new SessionManager();
        }
        return instance;
    }

    public boolean isActive() {
        return super.isAlive();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void restart() {
        if (instance != null && instance.isAlive()) {
            instance.interrupt();
            instance = null;
        }
        instance = new SessionManager();
        instance.start();
    }

    @Override
    public void run() {

        int count = 0;
        while (count < 100) {
            count++;
            try {
                sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void terminate() {
        if (instance != null) {
            instance.interrupt();
            // The next getInstance then returns a new, unstarted thread, so the session reads as
            // inactive.
            instance = null;
        }
    }
}
