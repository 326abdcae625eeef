package com.bradezo.mypassword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradezo.mypassword.activity.MAuthHelpActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.fragment.QRCodeFragment;

import com.bradezo.mypassword.host.AndroidKeyStoreProvider;
import com.bradezo.mypassword.host.AppServer;
import com.bradezo.mypassword.host.BillingService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for the start and the tests: the device (its key store, Play's billing service,
 * its time zone) and the replacement server, which the app reaches through "mypassword.server".
 * Each test starts with an empty key store, as a new device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected static AppServer server;
    private static java.security.KeyPair extension;

    @BeforeClass
    public static void startServer() {
        server = AppServer.start();
        System.setProperty("mypassword.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        AndroidKeyStoreProvider.install();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        for (String alias : Collections.list(keyStore.aliases()))
            keyStore.deleteEntry(alias);
        BillingService.bind(RuntimeEnvironment.getApplication());
        SessionManager.setOnetimePassword(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the app's background tasks are done and the main looper has run what they posted. */
    protected static void awaitTasks() throws Exception {
        final java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Waits until the newest screen the activity started is the expected one (a class name, or the
     * action of a system screen) and takes that start off the host's lists. The host keeps every
     * start of the app in one list, newest on top, and those for a result in a second one.
     */
    protected static Intent started(Activity from, final String expected) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        await(() -> {
            Intent next = shadow.peekNextStartedActivity();
            return next != null && expected.equals(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        });
        Intent intent = shadow.getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent))
            shadow.getNextStartedActivityForResult();
        return intent;
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return Robolectric.buildActivity(expected, started(from, expected.getName())).setup().get();
    }

    /** Starts the activity that the given one asked for with startActivityForResult. */
    protected static <T extends Activity> T followForResult(Activity from, Class<T> expected) throws Exception {
        return follow(from, expected);
    }

    /** Hands a finished activity's result back to the activity that asked for it. */
    protected static void returnResult(Activity to, Activity finished) throws Exception {
        org.junit.Assert.assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unlocks with the PIN on the PIN screen the activity asked for, and hands the result back. */
    protected static void unlockWithPin(Activity asker, String pin) throws Exception {
        MAuthPinActivity pinActivity = followForResult(asker, MAuthPinActivity.class);
        typePin(pinActivity, pin);
        returnResult(asker, pinActivity);
    }

    /** Picks a drawer item on the main screen and starts the screen it opens. */
    protected static <T extends Activity> T drawer(MAuthMainActivity main, int item, Class<T> screen) throws Exception {
        org.junit.Assert.assertTrue(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0));
        return follow(main, screen);
    }

    protected static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The session's hashed PIN stays in memory: no preference holds it in the clear. */
    protected static void assertPinNotStored(Context context, String pin) {
        org.junit.Assert.assertFalse(prefs(context).getAll().containsValue(com.bradezo.mypassword.common.crypto.RsaCrypto.drivedPinHash(pin)));
    }

    /** Calls the page's MyPassword bridge as the page's script would (Robolectric runs no JavaScript). */
    protected static void callBridge(android.webkit.WebView page, String method, String... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("MyPassword");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method call = bridge.getClass().getDeclaredMethod(method, types);
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
    }

    /** The browser extension's RSA key pair (one for all tests). */
    protected static java.security.KeyPair extension() throws Exception {
        if (extension == null) {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            extension = generator.generateKeyPair();
        }
        return extension;
    }

    /** The camera reads the QR text: it is handed to the callback QRCodeFragment gave its barcode view. */
    protected static void scan(MAuthMainActivity main, String qr) throws Exception {
        QRCodeFragment fragment = (QRCodeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        BarcodeView view = ((DecoratedBarcodeView) fragment.getView().findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(new Result(qr, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** Types a PIN on the PIN pad, digit by digit. */
    protected static void typePin(MAuthPinActivity pinActivity, String pin) {
        for (char digit : pin.toCharArray())
            button(pinActivity.findViewById(R.id.pin_lock_view), String.valueOf(digit)).performClick();
    }

    /** The button showing the given text, below the given view. */
    protected static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A new device registers from the launcher with the code the server sent: the main screen. */
    protected static MAuthMainActivity register(String name, String phone) throws Exception {
        return follow(signUp(name, phone), MAuthMainActivity.class);
    }

    /** From the launcher through the tutorial: name, phone, "send", the code the server sent, "sign". */
    protected static MAuthLoginActivity signUp(String name, String phone) throws Exception {
        final MAuthLoginActivity login = Robolectric.buildActivity(MAuthLoginActivity.class).setup().get();
        follow(login, MAuthHelpActivity.class).finish();
        ((EditText) login.findViewById(R.id.user_name)).setText(name);
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        login.findViewById(R.id.send_button).performClick();
        await(() -> login.findViewById(R.id.auth_confirm_layout).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.authcode)).setText(server.lastSmsCode(phone));
        login.findViewById(R.id.sign_button).performClick();
        return login;
    }

    /** The first lock setup on the main screen: the PIN set twice, then the key and the server secret. */
    protected static void setPin(final MAuthMainActivity main, String pin) throws Exception {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment");
        dialog.getDialog().findViewById(R.id.settings_confirm_button).performClick();
        MAuthPinActivity pinActivity = followForResult(main, MAuthPinActivity.class);
        typePin(pinActivity, pin);
        typePin(pinActivity, pin);
        returnResult(main, pinActivity);
        // the setup ends with the unlock session closed
        await(() -> prefs(main).contains("secureInfos") && !SessionManager.getInstance().isActive());
    }

    /** The texts a person sees on the activity's screen, one a line. */
    protected static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Draws a pattern on MAuthPatternActivity's PatternView (dots 0-8, row by row) through the
     * listener the activity gave the view, then presses the right button when it offers to go on
     * (setting a pattern: "continue" after the first drawing, "confirm" after the second).
     */
    protected static void typePattern(me.zhanghai.android.patternlock.BasePatternActivity activity, int... dots) throws Exception {
        me.zhanghai.android.patternlock.PatternView view = activity.findViewById(R.id.pl_pattern);
        java.util.List<me.zhanghai.android.patternlock.PatternView.Cell> cells = new java.util.ArrayList<>();
        for (int dot : dots)
            cells.add(view.getCellAt(dot / 3, dot % 3));
        java.lang.reflect.Field listener = me.zhanghai.android.patternlock.PatternView.class.getDeclaredField("mOnPatternListener");
        listener.setAccessible(true);
        ((me.zhanghai.android.patternlock.PatternView.OnPatternListener) listener.get(view)).onPatternDetected(cells);
        View right = activity.findViewById(R.id.pl_right_button);
        if (right.getVisibility() == View.VISIBLE && right.isEnabled())
            right.performClick();
    }
}
