/*
 * Adapts the support-library FingerprintManagerCompat to Reprint's ReprintModule interface, so
 * Reprint can run fingerprint checks through it. getInstance(Context) creates the single instance
 * and registers it with Reprint once; getInstance() returns null until that has run. A caller must
 * set a CryptoObject before authentication, because startAuthentication passes it to
 * FingerprintManagerCompat.authenticate and throws when it is null. The inner
 * FingerprintAuthCallback turns platform callbacks into Reprint failure reasons, restarts on
 * timeout when the RestartPredicate allows it, and restarts the SessionManager on success.
 */
package com.bradezo.mypassword.common.crypto;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Log;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.github.ajalt.reprint.core.ReprintModule;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.util.SessionManager;

public class FingerprintModule implements ReprintModule
{
    /**
     * Fingerprint authentication status result codes.
     */
    public static final int FINGERPRINT_ERROR_HW_UNAVAILABLE = 1;
    public static final int FINGERPRINT_ERROR_UNABLE_TO_PROCESS = 2;
    public static final int FINGERPRINT_ERROR_TIMEOUT = 3;
    public static final int FINGERPRINT_ERROR_NO_SPACE = 4;
    public static final int FINGERPRINT_ERROR_CANCELED = 5;
    public static final int FINGERPRINT_ERROR_LOCKOUT = 7;

    /**
     * Not an error callback code; onAuthenticationFailed passes it as the code for a finger that
     * was read but not matched.
     */
    public static final int FINGERPRINT_AUTHENTICATION_FAILED = 1001;

    private static final String LOG_TAG = FingerprintModule.class.getSimpleName();
    /**
     * Static and public, so setModuleTag on any instance changes the tag for all of them; tag()
     * and every onFailure and onSuccess call report the current value.
     */
    public static int TAG = 11;

    private static FingerprintModule sInstance;

    private final Context context;
    private FingerprintManagerCompat.CryptoObject cryptoObject;

    public FingerprintModule(Context context)
    {
        Log.d(LOG_TAG, String.format("MyPasswordReprintModule constructor"));
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static FingerprintModule getInstance()
    {
        return sInstance;
    }

    public static FingerprintModule getInstance(Context context)
    {
        // The first context passed in wins and later ones are ignored; registration with Reprint
        // happens only when the instance is created.
        if (sInstance == null)
        {
            Log.d(LOG_TAG, String.format("MyPasswordReprintModule create"));
            sInstance = new FingerprintModule(context);
            Reprint.registerModule(sInstance);
        }
        return sInstance;
    }

    /**
     * Gets the fingerprint manager.
     */
    private FingerprintManagerCompat getFingerprintManager()
    {
        try
        {
            // Any exception or NoClassDefFoundError from FingerprintManagerCompat.from is rethrown
            // as a RuntimeException that carries only the message.
            return FingerprintManagerCompat.from(context);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch (NoClassDefFoundError e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Starts a fingerprint authentication.
     */
    void startAuthentication(CancellationSignal cancellationSignal, AuthenticationListener resultCallback, Reprint.RestartPredicate listener, final int retryCount)
    {
        FingerprintManagerCompat fingerprintManager = getFingerprintManager();

        if (fingerprintManager == null)
        {
            // With no manager, the listener gets an UNKNOWN fatal failure with code 5 instead of
            // an exception.
            resultCallback.onFailure(AuthenticationFailureReason.UNKNOWN, true, context.getString(R.string.fingerprint_error_unable_to_process), TAG, 5);
        }
        else
        {
            FingerprintAuthCallback fingerprintAuthCallback = new FingerprintAuthCallback(retryCount, listener, cancellationSignal, resultCallback);
            try
            {
                // A null crypto object throws here. Being a RuntimeException rather than a
                // NullPointerException, it falls to the generic catch and is rethrown, not
                // reported through resultCallback.
                if (cryptoObject == null)
                    throw new RuntimeException("crypto object null");
                fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, fingerprintAuthCallback, null);
            }
            catch (NullPointerException e)
            {
                // A NullPointerException from authenticate is reported to the listener as an
                // UNKNOWN fatal failure instead of propagating.
                resultCallback.onFailure(AuthenticationFailureReason.UNKNOWN, true, context.getString(R.string.fingerprint_error_unable_to_process), TAG, 5);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    @Override
    public void authenticate(CancellationSignal cancellationSignal, AuthenticationListener resultCallback, Reprint.RestartPredicate listener)
    {
        // Reprint's entry point always starts at retry count 0; the callback raises the count on
        // timeout restarts and on help events.
        startAuthentication(cancellationSignal, resultCallback, listener, 0);
    }

    public FingerprintManagerCompat.CryptoObject getCryptoObject()
    {
        return cryptoObject;
    }

    @Override
    public boolean hasFingerprintRegistered()
    {
        FingerprintManagerCompat fm = getFingerprintManager();
        return fm != null && fm.hasEnrolledFingerprints();
    }

    @Override
    public boolean isHardwarePresent()
    {
        FingerprintManagerCompat fm = getFingerprintManager();
        boolean result = false;
        if (fm != null)
        {
            try
            {
                // isHardwareDetected may throw, for example a SecurityException; any exception is
                // reduced to false.
                result = fm.isHardwareDetected();
            }
            catch (SecurityException | NullPointerException e)
            {
                e.printStackTrace();
                e.getMessage();
                result = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                e.getMessage();
                result = false;
            }
        }
        return result;
    }

    public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject)
    {
        this.cryptoObject = cryptoObject;
    }

    public void setModuleTag(int i)
    {
        TAG = i;
    }

    @Override
    public int tag()
    {
        return TAG;
    }

    /**
     * Non-static, so it can reach the enclosing module's context, TAG and startAuthentication.
     * Each authenticate attempt gets its own instance, and a timeout restart makes a new one with
     * retryCount + 1.
     */
    class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback
    {
        private int retryCount;
        private final Reprint.RestartPredicate listener;
        private final CancellationSignal cancellationSignal;
        private final AuthenticationListener resultCallback;

        public FingerprintAuthCallback(int retryCount, Reprint.RestartPredicate listener, CancellationSignal cancellationSignal, AuthenticationListener resultCallback)
        {
            this.retryCount = retryCount;
            this.listener = listener;
            this.cancellationSignal = cancellationSignal;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString)
        {
            // 취소된 경우에는 결과를 알리지 않는다
            if (errorCode == FINGERPRINT_ERROR_CANCELED)
                return;

            // Codes without a case stay UNKNOWN; NO_SPACE is grouped with UNABLE_TO_PROCESS as a
            // sensor failure.
            AuthenticationFailureReason reprintError = AuthenticationFailureReason.UNKNOWN;
            switch (errorCode)
            {
                case FINGERPRINT_ERROR_HW_UNAVAILABLE:
                    reprintError = AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
                    break;

                case FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                case FINGERPRINT_ERROR_NO_SPACE:
                    reprintError = AuthenticationFailureReason.SENSOR_FAILED;
                    break;

                case FINGERPRINT_ERROR_TIMEOUT:
                    reprintError = AuthenticationFailureReason.TIMEOUT;
                    break;

                case FINGERPRINT_ERROR_LOCKOUT:
                    reprintError = AuthenticationFailureReason.LOCKED_OUT;
                    break;
            }
            // Only a TIMEOUT is offered to the RestartPredicate, and the restart reuses the same
            // cancellation signal and listeners. Other errors, and timeouts the predicate refuses,
            // go to onFailure as fatal with the platform error code.
            if (errorCode == FINGERPRINT_ERROR_TIMEOUT && listener.invoke(reprintError, retryCount))
            {
                // 타임아웃 시 listener 가 재시도를 허용하면 인증을 다시 시작한다
                startAuthentication(cancellationSignal, resultCallback, listener, retryCount + 1);
            }
            else
            {
                resultCallback.onFailure(reprintError, true, errString, TAG, errorCode);
            }
        }

        @Override
        public void onAuthenticationFailed()
        {
            // A rejected finger is reported as non-fatal (false), so the platform keeps listening
            // for another attempt.
            resultCallback.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, context.getString(R.string.fingerprint_not_recognized), TAG, FINGERPRINT_AUTHENTICATION_FAILED);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString)
        {
            // listener 가 재시도를 허용하지 않으면 인증을 취소한다
            if (!listener.invoke(AuthenticationFailureReason.SENSOR_FAILED, retryCount++))
            {
                cancellationSignal.cancel();
            }
            // The help text is forwarded as non-fatal after the predicate check; retryCount++
            // passes the old count, so three successive hints show the predicate 0, 1 and 2.
            resultCallback.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString, TAG, helpCode);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
        {
            // A successful match restarts the SessionManager before the listener hears of the
            // success.
            SessionManager.getInstance().restart();
            resultCallback.onSuccess(TAG);
        }
    }
}
