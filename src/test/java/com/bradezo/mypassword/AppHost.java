package com.bradezo.mypassword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradezo.mypassword.activity.MAuthHelpActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;

import com.bradezo.mypassword.host.AndroidKeyStoreProvider;
import com.bradezo.mypassword.host.AppServer;
import com.bradezo.mypassword.host.BillingService;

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

/**
 * The host's part for the start and the tests: the device (its key store, Play's billing service,
 * its time zone) and the replacement server, which the app reaches through "mypassword.server".
 * Each test starts with an empty key store, as a new device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected static AppServer server;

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

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        final Activity origin = from;
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(origin).getNextStartedActivity();
                return next[0] != null;
            }
        });
        org.junit.Assert.assertEquals(expected.getName(), String.valueOf(next[0].getComponent() == null ? next[0] : next[0].getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Starts the activity that the given one asked for with startActivityForResult. */
    protected static <T extends Activity> T followForResult(Activity from, Class<T> expected) throws Exception {
        final Activity origin = from;
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(origin).getNextStartedActivityForResult();
                next[0] = started == null ? null : started.intent;
                return next[0] != null;
            }
        });
        org.junit.Assert.assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Hands a finished activity's result back to the activity that asked for it. */
    protected static void returnResult(Activity to, Activity finished) throws Exception {
        org.junit.Assert.assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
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
        final MAuthLoginActivity login = Robolectric.buildActivity(MAuthLoginActivity.class).setup().get();
        follow(login, MAuthHelpActivity.class).finish();
        ((EditText) login.findViewById(R.id.user_name)).setText(name);
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        login.findViewById(R.id.send_button).performClick();
        await(() -> login.findViewById(R.id.auth_confirm_layout).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.authcode)).setText(server.lastSmsCode(phone));
        login.findViewById(R.id.sign_button).performClick();
        return follow(login, MAuthMainActivity.class);
    }

    /** The first lock setup on the main screen: the PIN set twice, then the key and the server secret. */
    protected static void setPin(final MAuthMainActivity main, String pin) throws Exception {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment");
        dialog.getDialog().findViewById(R.id.settings_confirm_button).performClick();
        MAuthPinActivity pinActivity = followForResult(main, MAuthPinActivity.class);
        typePin(pinActivity, pin);
        typePin(pinActivity, pin);
        returnResult(main, pinActivity);
        await(() -> PreferenceManager.getDefaultSharedPreferences(main).contains("secureInfos"));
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
