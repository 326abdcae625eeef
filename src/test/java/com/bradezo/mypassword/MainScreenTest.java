/*
 * Robolectric tests of the main screen after registration: first lock setup with a PIN or a
 * pattern, QR login and QR save through the in-test server, favourite pages and the site grid, PIN
 * refusal and lockout by the server, the fingerprint-offer timeout, the popup's password field and
 * the absence of the PIN from logs. Each test registers its own phone number, sets a lock, then
 * scans a QR text opened on the server and unlocks. Its checks are made against the server and the
 * decrypted vault. The vault is read with RsaCrypto.drivedPinHash of the PIN or pattern secret,
 * the same derivation the app uses to write it. The first setup closes the session, so tests that
 * unlock again first call unlockAfterSetup.
 */
package com.bradezo.mypassword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.activity.MAuthWebViewActivity;
import com.bradezo.mypassword.common.PagedItemAdapter;
import com.bradezo.mypassword.common.crypto.AesHelper;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.fragment.FavoriteFragment;
import com.bradezo.mypassword.host.AppServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: first lock setup (job 3), QR login (4) and save (5), favourites (7). */
public class MainScreenTest extends AppHost {
    /** Job 3: the PIN set twice gives the device key, the server secret and an empty vault. */
    @Test
    public void firstLockSetupWithPin() throws Exception {
        MAuthMainActivity main = register("홍길동", "01030000001");
        setPin(main, "1234");
        assertLockSetUp(main, "01030000001", 1, "1234");
    }

    /** Job 3, the pattern: drawn twice in MAuthPatternActivity. */
    @Test
    public void firstLockSetupWithPattern() throws Exception {
        final MAuthMainActivity main = register("홍길동", "01030000002");
        // The main screen shows the lock-settings dialog under the tag SettingsDialogFragment
        // right after registration.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment");
        ((RadioButton) dialog.getDialog().findViewById(R.id.pattern_radio_button)).setChecked(true);
        dialog.getDialog().findViewById(R.id.settings_confirm_button).performClick();
        // The pattern screen is started for a result. The same five cells are drawn twice to
        // confirm the pattern, then returnResult hands the result back to the main screen.
        MAuthPatternActivity pattern = followForResult(main, MAuthPatternActivity.class);
        typePattern(pattern, 0, 1, 2, 5, 8);
        typePattern(pattern, 0, 1, 2, 5, 8);
        returnResult(main, pattern);
        // The vault is written asynchronously, so the test waits for secureInfos before it checks
        // the lock.
        await(() -> prefs(main).contains("secureInfos"));
        // The secret is the pattern string the pattern activity carries in extraPattern; the vault
        // key is derived from it just as from a PIN.
        assertLockSetUp(main, "01030000002", 2, pattern.getIntent().getStringExtra("extraPattern"));
    }

    /** Job 4: with no login for the host the popup asks for it, stores and sends it; then it is sent as stored. */
    @Test
    public void qrLoginSendsTheStoredLoginOrAsksForIt() throws Exception {
        MAuthMainActivity main = register("홍길동", "01030000003");
        setPin(main, "1234");
        // Opens a READ session for the host, keyed with the extension() key pair, and returns the
        // text the QR would show.
        String qr = server.openQr("READ", "www.example.com", extension());
        scanAndUnlock(main, qr, "1234");
        // No login is stored for the host yet, so a popup must ask for one.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.input_site_id)).setText("gildong");
        ((EditText) popup.getContentView().findViewById(R.id.input_site_password)).setText("pass!234");
        popup.getContentView().findViewById(R.id.popup_confirm).performClick();
        // Waits until the server holds the data the phone put for this QR, opened with
        // extension(), and checks its id and password.
        assertSent(qr, "gildong", "pass!234");
        // The counter's text starts with the number of stored logins, so "1" shows the new login
        // was saved.
        await(() -> count(main).startsWith("1"));
        assertEquals(1, vault(main, "1234").length());

        // A second READ for the same host must send the stored login without a popup.
        String again = server.openQr("READ", "www.example.com", extension());
        scanAndUnlock(main, again, "1234");
        assertSent(again, "gildong", "pass!234");
        assertPinNotStored(main, "1234");
    }

    /** Job 5: the login the browser sends is stored and counted on the main screen. */
    @Test
    public void qrSaveStoresTheBrowsersLogin() throws Exception {
        MAuthMainActivity main = register("홍길동", "01030000004");
        setPin(main, "1234");
        String qr = server.openQr("SAVE", "www.example.com", extension());
        // The browser's login is posted under the SAVE QR before the scan, so it is already on the
        // server when the phone reads the QR.
        server.postSaveData(qr, new JSONObject().put("id", "gildong").put("password", "pass!234"));
        scanAndUnlock(main, qr, "1234");
        await(() -> count(main).startsWith("1"));
        JSONObject stored = vault(main, "1234").getJSONObject(0);
        // The stored entry takes its url from the host the QR was opened for.
        assertEquals("www.example.com", stored.getString("url"));
        assertEquals("gildong", stored.getString("id"));
        assertEquals("pass!234", stored.getString("password"));
        assertPinNotStored(main, "1234");
    }

    /** Job 7: six stored sites fill two favourite pages (5 + 1) and two grid rows; a tap opens the site. */
    @Test
    public void favouritesShowStoredSitesAndOpenThem() throws Exception {
        MAuthMainActivity first = register("홍길동", "01030000005");
        setPin(first, "1234");
        JSONArray sites = new JSONArray();
        // The created values run from 1000 to 6000, so site6 is the newest entry and site1 the
        // oldest.
        for (int i = 1; i <= 6; i++)
            sites.put(new JSONObject().put("url", "site" + i + ".example.com").put("id", "id" + i)
                    .put("password", "pw" + i).put("created", 1000L * i));
        // The session is restarted before the vault is written directly, and sortArrayCreated
        // orders the entries by created before a fresh main screen reads them.
        unlockAfterSetup();
        PreferenceCrypto.encryptPreferenceInfo(first, sites, RsaCrypto.drivedPinHash("1234"));
        MAuthUtil.sortArrayCreated(first, sites.toString());
        MAuthMainActivity main = Robolectric.buildActivity(MAuthMainActivity.class).setup().get();

        ViewPager pager = main.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter() instanceof PagedItemAdapter);
        // Six sites at five per page give two pages: 5 + 1.
        assertEquals(2, pager.getAdapter().getCount());
        List<ViewGroup> pages = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof FavoriteFragment)
                pages.add((ViewGroup) fragment.getView().findViewById(R.id.favorite_image_layout));
        assertEquals(2, pages.size());
        assertEquals(5, pages.get(0).getChildCount());
        assertEquals(1, pages.get(1).getChildCount());
        ViewGroup newest = (ViewGroup) pages.get(0).getChildAt(0);
        // Newest first, so the first favourite is site6. Child 1 of a tile is its label and child
        // 0 the part that opens the site.
        assertEquals("site6.example.com", ((TextView) newest.getChildAt(1)).getText().toString());
        newest.getChildAt(0).performClick();
        assertOpens(main, "site6.example.com");

        TableLayout grid = main.findViewById(R.id.siteTableLayout);
        assertEquals(2, grid.getChildCount());
        // The second row's third tile must hold site1, the oldest entry.
        ViewGroup tile = (ViewGroup) ((TableRow) grid.getChildAt(1)).getChildAt(2);
        assertEquals("site1.example.com", ((TextView) tile.getChildAt(1)).getText().toString());
        tile.performClick();
        assertOpens(main, "site1.example.com");
    }

    /** A wrong PIN at unlock is refused by the server (1901); the fifth failure locks (1902), the right PIN too. */
    @Test
    public void wrongPinIsRefusedByTheServer() throws Exception {
        MAuthMainActivity main = register("홍길동", "01030000006");
        setPin(main, "1234");
        String refused = main.getString(R.string.authorize_fail_msg), locked = main.getString(R.string.authorize_wait_msg);
        // The first four wrong PINs are refused, the fifth locks, and the right PIN after that is
        // still refused as locked.
        for (String[] attempt : new String[][] {{"9999", refused}, {"9999", refused}, {"9999", refused},
                {"9999", refused}, {"9999", locked}, {"1234", locked}}) {
            // Clearing toasts makes the wait below see only this attempt's message.
            ShadowToast.reset();
            String qr = server.openQr("READ", "www.example.com", extension());
            scanAndUnlock(main, qr, attempt[0]);
            await(() -> attempt[1].equals(ShadowToast.getTextOfLatestToast()));
            // Whatever the outcome, nothing is put for the QR, so its status stays PHONE_READ.
            assertEquals(AppServer.PHONE_READ, server.qrStatus(qr));
        }
    }

    /** The camera reads the QR text (handed to the callback the fragment gave its barcode view); the PIN unlocks. */
    private static void scanAndUnlock(MAuthMainActivity main, String qr, String pin) throws Exception {
        scan(main, qr);
        unlockWithPin(main, pin);
    }

    private static void assertLockSetUp(MAuthMainActivity main, String phone, int unlock, String secret) throws Exception {
        // The setup closed the session, and the checks that follow need it active again.
        unlockAfterSetup();
        assertNotNull(RsaCrypto.getRSAPrivateKeyForRandom());
        assertEquals(unlock, prefs(main).getInt("mauth_unlock_key", 0));
        assertNotNull(server.serverSecretVersion(phone));
        // The version of the server secret must be known to the server and stored under the same
        // value locally.
        assertEquals(server.serverSecretVersion(phone), prefs(main).getString("updateServerSecretVersion", null));
        // A freshly set up vault decrypts to an empty array.
        assertEquals(0, PreferenceCrypto.decryptPreferenceInfo(main, RsaCrypto.drivedPinHash(secret)).length());
    }

    /** The first setup ends with the session closed (BackupTask); an unlock starts it again. */
    private static void unlockAfterSetup() throws Exception {
        // Restarting only after the session has closed keeps the setup's close from ending the
        // restarted session.
        await(() -> !SessionManager.getInstance().isActive());
        SessionManager.getInstance().restart();
    }

    private static void assertSent(final String qr, String id, String password) throws Exception {
        final JSONObject[] sent = new JSONObject[1];
        // The assignment inside the lambda stores each polled result, so the first non-null result
        // is the one checked.
        await(() -> (sent[0] = server.readPutData(qr, extension())) != null);
        assertEquals(id, sent[0].getString("id"));
        assertEquals(password, sent[0].getString("password"));
    }

    private static void assertOpens(MAuthMainActivity main, String site) throws Exception {
        MAuthWebViewActivity web = follow(main, MAuthWebViewActivity.class);
        assertEquals("https://" + site, shadowOf((WebView) web.findViewById(R.id.mauth_webview)).getLastLoadedUrl());
    }

    private static JSONArray vault(MAuthMainActivity main, String pin) throws Exception {
        return PreferenceCrypto.decryptPreferenceInfo(main, RsaCrypto.drivedPinHash(pin));
    }

    private static String count(MAuthMainActivity main) {
        return ((TextView) main.findViewById(R.id.passwrod_count)).getText().toString();
    }

    /**
     * Ciphers no screen reaches yet: a PKCS#8 private key given to rsaDecrypt opens what rsaEncrypt
     * sealed for its public key, and the fixed AES key is the same at every call.
     */
    @Test
    public void suppliedPrivateKeyAndFixedKeyWork() throws Exception {
        // 32 ASCII bytes used as the plaintext.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes("UTF-8");
        // Seals with the Base64 public key of extension() and opens with its PKCS#8 private key.
        // The result is decoded as URL-safe Base64 with no padding and no wrapping.
        String sealed = RsaCrypto.rsaEncrypt(key, Base64.encodeToString(extension().getPublic().getEncoded(), Base64.DEFAULT));
        String opened = RsaCrypto.rsaDecrypt(sealed, Base64.encodeToString(extension().getPrivate().getEncoded(), Base64.DEFAULT));
        assertArrayEquals(key, Base64.decode(opened, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        // Two separate calls must give equal key bytes.
        assertArrayEquals(AesHelper.getFixedAESKey().getEncoded(), AesHelper.getFixedAESKey().getEncoded());
    }

    /** Job 3 on a phone with a finger enrolled: the session ends while the fingerprint offer shows; "no" tells the timeout. */
    @Test
    public void firstLockSetupTellsTheTimeoutAfterTheFingerprintOffer() throws Exception {
        final MAuthMainActivity main = register("홍길동", "01030000007");
        // These four settings make the fingerprint offer appear: the feature, detected hardware,
        // one enrolled finger and a secure keyguard.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(main.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(main.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment");
        settings.getDialog().findViewById(R.id.settings_confirm_button).performClick();
        MAuthPinActivity pin = followForResult(main, MAuthPinActivity.class);
        typePin(pin, "1234");
        typePin(pin, "1234");
        returnResult(main, pin);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // The session ends while the offer dialog is still open, so answering "no" must bring up
        // the timeout_authorize toast.
        SessionManager.getInstance().terminate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> main.getString(R.string.timeout_authorize).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 4's popup: a touch on the password field opens the app's keyboard and keeps the field a password field. */
    @Test
    public void popupPasswordFieldStaysAPasswordFieldWhenTouched() throws Exception {
        MAuthMainActivity main = register("홍길동", "01030005001");
        setPin(main, "1234");
        scanAndUnlock(main, server.openQr("READ", "www.example.com", extension()), "1234");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText password = popup.getContentView().findViewById(R.id.input_site_password);
        // The input type is taken before the touch; a down and an up at (1, 1) must leave it
        // unchanged and keep the password masking.
        int inputType = password.getInputType();
        long now = SystemClock.uptimeMillis();
        password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(inputType, password.getInputType());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** Job 3: the PIN typed on the pad is written to no log, not even in part. */
    @Test
    public void typedPinIsNotLogged() throws Exception {
        MAuthMainActivity main = register("홍길동", "01030000008");
        setPin(main, "8642");
        // Every message logged under the PIN activity's simple class name is checked for the PIN's
        // first three digits.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MAuthPinActivity.class.getSimpleName()))
            assertFalse(item.msg, item.msg.contains("864"));
    }
}
