/*
 * End-to-end Robolectric tests of the app's settings flows: switching the unlock method from PIN
 * to pattern, cloud backup and restore for a subscriber, the subscription screen, and the drawer's
 * terms, help and share items. Each test registers under its own phone number, reaches a screen
 * through the drawer or the settings list, clicks through dialogs, then checks toasts,
 * preferences, the decrypted vault and the files the server received. The private helpers must run
 * in order: setPin and storeEntry come before the settings list is opened, and storeEntry ends the
 * session, so the first openBackup afterwards is given the PIN and later ones pass null. A
 * subscriber is made by binding PaidBilling before register, and the subscribe flag is asserted
 * true right after.
 */
package com.bradezo.mypassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.bradezo.mypassword.activity.MAuthAuthorizeActivity;
import com.bradezo.mypassword.activity.MAuthBackupSettingActivity;
import com.bradezo.mypassword.activity.MAuthHelpActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPaymentActivity;
import com.bradezo.mypassword.activity.MAuthSettingListActivity;
import com.bradezo.mypassword.activity.MAuthTermsActivity;
import com.bradezo.mypassword.activity.MAuthUnlockSettingActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.host.BillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppHost {
    /**
     * The single vault entry; tests find its password "s3cret!" after decrypting the vault, and
     * assertSealed checks that neither the password nor the url host appears in an uploaded
     * backup.
     */
    private static final String ENTRY = "{\"url\":\"https://mail.example\",\"id\":\"hong\",\"password\":\"s3cret!\",\"created\":1}";

    /** Play's billing service for a subscriber: one active monthly subscription. */
    public static class PaidBilling extends BillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the base bundle so its other keys are kept, and only replaces the
            // purchase data list with one record for product.subs.month.
            Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                    "{\"productId\":\"product.subs.month\",\"purchaseState\":0,\"purchaseTime\":\"1500000000000\"}")));
            return b;
        }
    }

    @Test
    public void changingPinToPatternKeepsTheVaultReadable() throws Exception {
        MAuthMainActivity main = register("홍길동", "01011110010");
        MAuthUnlockSettingActivity unlock = patternChosen(main, "1234");
        MAuthPatternActivity pattern = followForResult(unlock, MAuthPatternActivity.class);
        // The pattern is drawn twice, once to choose it and once to confirm; cells() maps dots 0,
        // 1, 2, 5 to (0,0), (0,1), (0,2), (1,2).
        typePattern(pattern, 0, 1, 2, 5);
        typePattern(pattern, 0, 1, 2, 5);
        returnResult(unlock, pattern);
        await(unlock::isFinishing);

        // The preference reads 2 once the pattern is saved; the refused change in the next test
        // leaves it at 1.
        assertEquals(2, prefs(main).getInt("mauth_unlock_key", 0));
        // The pattern's SHA-1 string goes through the same drivedPinHash as a PIN, so decrypting
        // with this key shows the entry stored under PIN 1234 was re-encrypted.
        String hash = RsaCrypto.drivedPinHash(PatternUtils.patternToSha1String(cells(0, 1, 2, 5)));
        assertEquals("s3cret!", PreferenceCrypto.decryptPreferenceInfo(main, hash).getJSONObject(0).getString("password"));
    }

    @Test
    public void unlockChangeIsRefusedWithAWrongPin() throws Exception {
        MAuthMainActivity main = register("홍길동", "01011110015");
        MAuthUnlockSettingActivity unlock = patternChosen(main, "9999");
        await(unlock::isFinishing);

        assertEquals(main.getString(R.string.authorize_fail_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs(main).getInt("mauth_unlock_key", 0));
        // The session is restarted before decrypting, as storeEntry does before encrypting; the
        // vault must still open with 1234 and hold its one entry.
        SessionManager.getInstance().restart();
        assertEquals(1, PreferenceCrypto.decryptPreferenceInfo(main, RsaCrypto.drivedPinHash("1234")).length());
    }

    @Test
    public void subscriberBacksUpToDropboxThenGoogleDrive() throws Exception {
        BillingService.bind(RuntimeEnvironment.getApplication(), new PaidBilling());
        MAuthMainActivity main = register("홍길동", "01011110011");
        assertTrue(prefs(main).getBoolean("subscribe", false));
        setPin(main, "1234");
        storeEntry(main, "1234");
        // Tokens are written straight into preferences so neither backup needs the OAuth sign-in
        // screen.
        prefs(main).edit().putString("MAuth_Dropbox_AccessToken", "dropbox-11")
                .putString("MAuth_Google_Drive_AccessToken", "drive-11").apply();
        MAuthSettingListActivity settings = openSettings(main);

        // The PIN is needed here because storeEntry ended the session.
        backUp(openBackup(settings, "1234"), R.id.dropbox_radio_button);
        assertSealed(server.dropboxFile("dropbox-11", "/MyPassword/mypassword.dat"));
        // The server's backup record for this number names the store used.
        assertTrue(server.backupInfo("01011110011").contains("MAuth_DropBox"));
        assertPinNotStored(main, "1234");

        // No PIN this time: the session opened by the first backup is still running.
        backUp(openBackup(settings, null), R.id.google_drive_radio_button);
        assertSealed(server.driveFile("drive-11", "MyPassword", "mypassword.dat"));
        assertEquals("MAuth_GoogleDrive", prefs(main).getString("backupStore", ""));

        // without a Dropbox token the OAuth sign-in is asked for
        prefs(main).edit().remove("MAuth_Dropbox_AccessToken").apply();
        MAuthBackupSettingActivity backup = openBackup(settings, null);
        backup.findViewById(R.id.no_use_radion_button).performClick();
        backup.findViewById(R.id.dropbox_radio_button).performClick();
        started(backup, MAuthAuthorizeActivity.class.getName());
    }

    @Test
    public void newDeviceRestoresTheCloudBackupWithThePin() throws Exception {
        MAuthMainActivity main = subscriberWithEntry("01011110012", "dropbox-12");
        // The backup made on the old phone is what the restore below downloads.
        backUp(openBackup(openSettings(main), "1234"), R.id.dropbox_radio_button);

        newPhone(main);
        main = registerAgain("홍길동", "01011110012");
        // A wrong PIN: the restore must fail with a toast starting with backup_refair_fail and
        // write no secureInfos preference.
        restore(main, "9999", "dropbox-12");
        final MAuthMainActivity refused = main;
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(refused.getString(R.string.backup_refair_fail)));
        assertFalse(prefs(main).contains("secureInfos"));

        // the next start offers the restore again
        main = follow(Robolectric.buildActivity(MAuthLoginActivity.class).setup().get(), MAuthMainActivity.class);
        restore(main, "1234", "dropbox-12");
        final MAuthMainActivity restored = main;
        await(() -> restored.getString(R.string.complete).equals(ShadowToast.getTextOfLatestToast()));

        // After a successful restore the unlock preference is 1, the value a PIN gives.
        assertEquals(1, prefs(main).getInt("mauth_unlock_key", 0));
        JSONArray entries = PreferenceCrypto.decryptPreferenceInfo(main, RsaCrypto.drivedPinHash("1234"));
        assertEquals("s3cret!", entries.getJSONObject(0).getString("password"));
        assertPinNotStored(main, "1234");
    }

    @Test
    public void subscriptionScreenAsksBillingButThePurchaseNeverCompletes() throws Exception {
        MAuthMainActivity main = register("홍길동", "01011110013");
        MAuthPaymentActivity payment = drawer(main, R.id.navigation_payment, MAuthPaymentActivity.class);
        View subscribe = payment.findViewById(R.id.button_payment);
        // The subscribe button turns visible only after the screen has asked billing, so the test
        // waits for it.
        await(() -> subscribe.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, payment.findViewById(R.id.text_payment).getVisibility());

        subscribe.performClick();
        // The click starts the Play purchase intent; no result is ever delivered, so the screen
        // stays open and the subscribe flag stays false.
        started(payment, "com.android.vending.billing.PURCHASE");
        assertFalse(payment.isFinishing());
        assertFalse(prefs(main).getBoolean("subscribe", true));
        // the free tier: the settings list has no backup row
        assertEquals(1, ((ListView) openSettings(main).findViewById(R.id.setting_listview)).getAdapter().getCount());
    }

    @Test
    public void drawerShowsTermsAndHelpAndSharesTheApp() throws Exception {
        MAuthMainActivity main = register("홍길동", "01011110014");
        MAuthTermsActivity terms = drawer(main, R.id.navigation_terms, MAuthTermsActivity.class);
        assertEquals("https://www.privacy-site.example/privatePolicy.html",
                shadowOf((WebView) terms.findViewById(R.id.terms_webview)).getLastLoadedUrl());

        MAuthHelpActivity help = drawer(main, R.id.navigation_help, MAuthHelpActivity.class);
        WebView page = help.findViewById(R.id.help_webview);
        assertEquals("https://help.example/tutorial/app.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric runs no JavaScript, so the page's close button is imitated by calling the
        // bridge method directly.
        callBridge(page, "close");
        assertTrue(help.isFinishing());

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navigation_share, 0);
        // The share item starts an ACTION_SEND intent whose text begins with the app's share
        // message.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.kakao_ad_message)));
    }

    // ---- helpers ----

    /** With PIN 1234 and one stored entry: settings list, unlock method, pattern, and the re-auth with the given PIN. */
    private static MAuthUnlockSettingActivity patternChosen(MAuthMainActivity main, String pin) throws Exception {
        setPin(main, "1234");
        storeEntry(main, "1234");
        MAuthSettingListActivity settings = openSettings(main);
        // Row 0 of the settings list opens the unlock-method screen.
        clickRow(settings, 0);
        MAuthUnlockSettingActivity unlock = follow(settings, MAuthUnlockSettingActivity.class);
        unlock.findViewById(R.id.pattern_radio_button).performClick();
        // Choosing the pattern asks for the current PIN first; a wrong one makes the screen finish
        // with authorize_fail_msg.
        unlockWithPin(unlock, pin);
        return unlock;
    }

    /** The restore offer on the main screen: "use", the PIN, then the cloud sign-in stores the token and hands the intent back. */
    private static void restore(MAuthMainActivity main, String pin, String token) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        unlockWithPin(main, pin);
        // The sign-in activity is not run; the test plays its part by saving the token and store,
        // then handing the same intent back.
        Intent signIn = started(main, MAuthAuthorizeActivity.class.getName());
        assertEquals("MAuth_DropBox", signIn.getStringExtra("backupStore"));
        prefs(main).edit().putString("MAuth_Dropbox_AccessToken", token).putString("backupStore", "MAuth_DropBox").apply();
        // Robolectric matches the result to the request by the started intent; main receives
        // result code 35 with the token as an extra.
        shadowOf(main).receiveResult(signIn, 35, signIn.putExtra("MAuth_Dropbox_AccessToken", token));
    }

    /** The settings list's backup row; the vault is unlocked with the PIN when the session asks for it. */
    private static MAuthBackupSettingActivity openBackup(MAuthSettingListActivity settings, String pin) throws Exception {
        // Row 1 is the backup row, which exists only for a subscriber (the free tier's list has
        // one row).
        clickRow(settings, 1);
        MAuthBackupSettingActivity backup = follow(settings, MAuthBackupSettingActivity.class);
        if (pin != null) {
            unlockWithPin(backup, pin);
        }
        // Returns only once the latest dialog is closed, so callers click the store buttons after
        // it.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return backup;
    }

    /** The new phone registers the same number: the server knows it from the old app, and the user takes it over. */
    private static MAuthMainActivity registerAgain(String name, String phone) throws Exception {
        MAuthLoginActivity login = signUp(name, phone);
        // Registering a number the server already knows shows an AlertDialog; its positive button
        // takes the number over.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return follow(login, MAuthMainActivity.class);
    }

    private static void backUp(MAuthBackupSettingActivity backup, int store) throws Exception {
        // Choosing a store starts the upload; the screen finishes on success and toasts
        // backup_complete.
        backup.findViewById(store).performClick();
        await(backup::isFinishing);
        assertEquals(backup.getString(R.string.backup_complete), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks only that the file exists, is non-empty as UTF-8 text and contains neither the
     * entry's password nor its url host.
     */
    private static void assertSealed(byte[] file) {
        assertNotNull(file);
        String text = new String(file, StandardCharsets.UTF_8);
        assertTrue(text.length() > 0);
        assertFalse(text.contains("s3cret!") || text.contains("mail.example"));
    }

    /** A subscriber with PIN 1234, one stored entry and a Dropbox token. */
    private static MAuthMainActivity subscriberWithEntry(String phone, String token) throws Exception {
        BillingService.bind(RuntimeEnvironment.getApplication(), new PaidBilling());
        MAuthMainActivity main = register("홍길동", phone);
        setPin(main, "1234");
        storeEntry(main, "1234");
        prefs(main).edit().putString("MAuth_Dropbox_AccessToken", token).apply();
        return main;
    }

    /** A new install on a new phone: no keys, no preferences, the old device's screens gone. */
    private static void newPhone(MAuthMainActivity main) throws Exception {
        // Deleting every alias empties the shared key map, so the old device's keys are gone for
        // the rest of the test.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        for (String alias : Collections.list(keyStore.aliases()))
            keyStore.deleteEntry(alias);
        // commit rather than apply, so the preferences are empty before the next step reads them.
        prefs(main).edit().clear().commit();
        // Drains both started-activity queues so later started() and follow() calls see only the
        // new phone's intents.
        while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedActivityForResult() != null)
            ;
    }

    /** An entry stored in the vault before (encrypted with the PIN, as the list screen does); then the session ends. */
    private static void storeEntry(MAuthMainActivity main, String pin) throws Exception {
        // Background tasks from registration finish first, then the entry is encrypted inside a
        // fresh session, which is ended so the next protected screen asks for the PIN.
        awaitTasks();
        SessionManager.getInstance().restart();
        PreferenceCrypto.encryptPreferenceInfo(main, new JSONArray().put(new JSONObject(ENTRY)), RsaCrypto.drivedPinHash(pin));
        SessionManager.getInstance().terminate();
    }

    /** The drawer's settings item: the settings list. */
    private static MAuthSettingListActivity openSettings(MAuthMainActivity main) throws Exception {
        return drawer(main, R.id.navigation_settings, MAuthSettingListActivity.class);
    }

    private static void clickRow(MAuthSettingListActivity settings, int position) {
        ListView list = settings.findViewById(R.id.setting_listview);
        // The row view is built from the adapter and the position is passed as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<PatternView.Cell> cells(int... dots) {
        List<PatternView.Cell> cells = new ArrayList<>();
        for (int dot : dots)
            cells.add(PatternView.Cell.of(dot / 3, dot % 3));
        return cells;
    }

    /** Jobs 11 and 12: once the user withdrew the app's Dropbox access, the backup and the restore are told as failed, with Dropbox's answer. */
    @Test
    public void revokedDropboxTokenFailsTheBackupAndTheRestore() throws Exception {
        MAuthMainActivity main = subscriberWithEntry("01011115001", "dropbox-5001");
        MAuthSettingListActivity settings = openSettings(main);
        backUp(openBackup(settings, "1234"), R.id.dropbox_radio_button);
        // The bytes of the first backup, compared after the failed upload to show nothing was
        // overwritten.
        byte[] backedUp = server.dropboxFile("dropbox-5001", "/MyPassword/mypassword.dat");

        server.revokeCloudToken("dropbox-5001");
        // No PIN: the session from the first backup is still open.
        MAuthBackupSettingActivity backup = openBackup(settings, null);
        // The screen is switched to no-use and back to Dropbox so a new upload is tried with the
        // revoked token.
        backup.findViewById(R.id.no_use_radion_button).performClick();
        backup.findViewById(R.id.dropbox_radio_button).performClick();
        await(backup::isFinishing);
        // The toast carries the cloud's error text as it came back.
        assertEquals("invalid_access_token/", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.equals(backedUp, server.dropboxFile("dropbox-5001", "/MyPassword/mypassword.dat")));

        // a new install on a new phone, signed in with the withdrawn token
        newPhone(main);
        main = registerAgain("홍길동", "01011115001");
        // The right PIN, but the download uses the revoked token, so the restore fails and writes
        // no secureInfos.
        restore(main, "1234", "dropbox-5001");
        final String failed = main.getString(R.string.backup_refair_fail);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid_access_token"));
        assertFalse(prefs(main).contains("secureInfos"));
    }
}
