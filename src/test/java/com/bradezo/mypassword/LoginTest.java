/*
 * Robolectric tests that drive the login activity through a first start, registration, wrong form
 * input, a later start and a device the server has forgotten. Each test checks what the screens
 * show, what the in-test server records and what ends up in the default shared preferences.
 * Screens are chained with helpers inherited from AppHost (register, follow, await, callBridge)
 * and the shared server. laterStart clears the application's queue of started activities before it
 * builds a new launcher, so a later follow call sees only what the new launch starts.
 */
package com.bradezo.mypassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bradezo.mypassword.activity.MAuthHelpActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.PreferenceCrypto;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2: the first start, registration, later starts; and their error paths. */
public class LoginTest extends AppHost {
    /** Issue 4: a first start (no device key) routes to the tutorial; its MyPassword.close() leaves the form. */
    @Test
    public void firstStartShowsTheTutorialThenTheRegistrationForm() throws Exception {
        // setup() runs create, start and resume, so the launcher has already routed the first
        // start before the test looks for the help activity.
        MAuthLoginActivity login = Robolectric.buildActivity(MAuthLoginActivity.class).setup().get();
        MAuthHelpActivity help = follow(login, MAuthHelpActivity.class);
        WebView page = help.findViewById(R.id.help_webview);
        assertEquals("https://help.example/tutorial/app.html", shadowOf(page).getLastLoadedUrl());
        // Calls "close" on the page's bridge as the tutorial page would; the help activity must
        // then finish and leave the login form showing with the confirm section hidden.
        callBridge(page, "close");
        assertTrue(help.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_wrapper).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.auth_confirm_layout).getVisibility());
        // The send button's label must be among the visible texts, so the form shows its first
        // step.
        assertTrue(visibleTexts(login).contains(((TextView) login.findViewById(R.id.send_button)).getText()));
    }

    /** Job 1: launcher -> tutorial -> name, phone, code -> signed registration -> login -> main screen. */
    @Test
    public void newDeviceRegisters() throws Exception {
        // After registration the server must know the phone, the preferences must hold the number
        // under MAuth_Phone, and MAuth_Phone_Id must not be empty.
        MAuthMainActivity main = register("홍길동", "01012345678");
        assertTrue(server.isRegistered("01012345678"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("01012345678", prefs.getString("MAuth_Phone", ""));
        assertFalse(prefs.getString("MAuth_Phone_Id", "").isEmpty());
    }

    /** The form's rules: empty name refused, a short code refused locally, a wrong code (1500) told on the code field. */
    @Test
    public void wrongInputAndWrongCodeAreToldAndNothingIsRegistered() throws Exception {
        final MAuthLoginActivity login = Robolectric.buildActivity(MAuthLoginActivity.class).setup().get();
        // Closing the tutorial directly starts the test from the bare form.
        follow(login, MAuthHelpActivity.class).finish();
        EditText name = login.findViewById(R.id.user_name), code = login.findViewById(R.id.authcode);
        ((EditText) login.findViewById(R.id.phone_number)).setText("01022223333");
        // With no name, the click must only set an error on the name field and leave the send
        // button enabled for another try.
        login.findViewById(R.id.send_button).performClick();
        assertEquals(login.getString(R.string.input_user_name), String.valueOf(name.getError()));
        assertTrue(login.findViewById(R.id.send_button).isEnabled());

        name.setText("김철수");
        login.findViewById(R.id.send_button).performClick();
        // Sending is asynchronous, so the test polls until the confirm section appears; only then
        // has the server recorded a code to read back.
        await(() -> login.findViewById(R.id.auth_confirm_layout).getVisibility() == View.VISIBLE);
        String sent = server.lastSmsCode("01022223333");
        assertNotNull(sent);

        // The first five characters of the sent code are refused by the activity itself, with
        // wrong_auth_number on the code field and the form still shown.
        code.setText(sent.substring(0, 5));
        login.findViewById(R.id.sign_button).performClick();
        assertEquals(login.getString(R.string.wrong_auth_number), String.valueOf(code.getError()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_wrapper).getVisibility());

        // This value always differs from the sent code: "111111" if the server sent "000000",
        // otherwise "000000". The server's refusal then appears as diffent_authcode.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.sign_button).performClick();
        await(() -> code.getError() != null && login.getString(R.string.diffent_authcode).contentEquals(code.getError()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_wrapper).getVisibility());
        // Neither failure may register the phone or write MAuth_Phone.
        assertFalse(server.isRegistered("01022223333"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("MAuth_Phone"));
    }

    /** Job 2: a later start on the same device logs in by nonce and hands the server's backupInfo to the main screen. */
    @Test
    public void laterStartLogsInWithTheStoredBackupInfo() throws Exception {
        MAuthMainActivity first = register("이영희", "01044445555");
        setPin(first, "1234");
        // An unlock key of 1 marks a PIN lock; the pattern setup in MainScreenTest expects 2.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(first).getInt("mauth_unlock_key", 0));
        // The backup upload (BackupTask's work) stores backupInfo on the server with the phoneId.
        PreferenceManager.getDefaultSharedPreferences(first).edit().putString("backupStore", "MAuth_DropBox")
                .putString("MAuth_Dropbox_AccessToken", "dropbox-token").commit();
        // Backs up an empty list under the derived PIN hash; the call must report success and
        // leave backupInfo on the server for this phone.
        assertTrue(PreferenceCrypto.encryptBackupTo3rdParty(first, new JSONArray(), RsaCrypto.drivedPinHash("1234")));
        String stored = server.backupInfo("01044445555");
        assertEquals("MAuth_DropBox", new JSONObject(stored).getString("backupStore"));

        // A fresh launcher must reach the main screen and pass the server's backupInfo unchanged,
        // both as an intent extra and in the preferences.
        MAuthMainActivity main = follow(laterStart(), MAuthMainActivity.class);
        assertEquals(stored, main.getIntent().getStringExtra("backupInfo"));
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(main).getString("backupInfo", ""));
    }

    /** Job 2's error path: a device the server no longer knows (1901) is reset and asked to register again. */
    @Test
    public void forgottenDeviceIsResetAndAskedToRegister() throws Exception {
        register("박민수", "01066667777");
        // The server forgets the phone while the device keeps its key store and preferences.
        server.removeDevice("01066667777");
        final MAuthLoginActivity login = laterStart();
        // The expected text is installed_other_app_msg filled with the app's label.
        String asked = login.getString(R.string.installed_other_app_msg, login.getApplicationInfo().loadLabel(login.getPackageManager()));
        final AlertDialog[] warning = new AlertDialog[1];
        // Scans every shown dialog for that message. The one-slot array lets the lambda record the
        // match, because a lambda can only capture effectively final locals.
        await(() -> {
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
                if (shown.isShowing() && shown.findViewById(android.R.id.message) instanceof TextView
                        && asked.contentEquals(((TextView) shown.findViewById(android.R.id.message)).getText()))
                    warning[0] = (AlertDialog) shown;
            return warning[0] != null;
        });
        // By the time the warning shows, every preference is cleared and the RSA private key is
        // gone.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getAll().isEmpty());
        assertNull(RsaCrypto.getRSAPrivateKey());
        // The positive button must bring back the registration form instead of finishing the
        // launcher.
        warning[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> login.findViewById(R.id.login_form_wrapper).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
    }

    /** A new launch of the launcher on the same device (its key store and preferences stay). */
    private static MAuthLoginActivity laterStart() {
        // The empty loop body is deliberate: each getNextStartedActivity call removes one queued
        // intent, so the loop stops only when the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        return Robolectric.buildActivity(MAuthLoginActivity.class).setup().get();
    }
}
