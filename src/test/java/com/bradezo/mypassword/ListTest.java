package com.bradezo.mypassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bradezo.mypassword.activity.MAuthListActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPaymentActivity;
import com.bradezo.mypassword.activity.MAuthWebListActivity;
import com.bradezo.mypassword.activity.MAuthWebViewActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 8 and 9: the password list, the site list and the web view's autofill; the free tier's limit. */
public class ListTest extends AppHost {

    /** Job 6: show the decrypted entries, add, modify, delete; after the session ends, the PIN again. */
    @Test
    public void passwordListAddsModifiesAndDeletesEntries() throws Exception {
        MAuthMainActivity main = register("김철수", "01011110001");
        setPin(main, "1234");
        MAuthListActivity list = drawer(main, R.id.navigation_add, MAuthListActivity.class);
        unlockWithPin(list, "1234");
        add(list, "www.example.com", "kim", "Example", "pw1", 1);
        add(list, "mail.example.org", "lee", "", "pw2", 2);
        assertEquals("pw1", entry(main, "www.example.com").getString("password"));

        // A list opened again within the session shows the decrypted entries without a PIN.
        list.finish();
        list = drawer(main, R.id.navigation_add, MAuthListActivity.class);
        final MAuthListActivity shownList = list;
        await(() -> shown(shownList).size() == 2);
        assertTrue(shown(list).contains("Example kim"));
        assertTrue(shown(list).contains("mail.example.org lee"));

        // Open an entry: the sheet shows its stored login; change it and confirm.
        open(list, "Example kim");
        assertEquals("pw1", field(list, R.id.behavior_edit_password).getText().toString());
        assertFalse(field(list, R.id.behavior_edit_site).isEnabled());
        field(list, R.id.behavior_edit_id).setText("kim2");
        field(list, R.id.behavior_edit_password).setText("pw1-new");
        list.findViewById(R.id.behavior_button).performClick();
        await(() -> shown(shownList).contains("Example kim2"));
        assertEquals("pw1-new", entry(main, "www.example.com").getString("password"));

        // Open the other entry and delete it with the sheet's delete button.
        open(list, "mail.example.org lee");
        list.findViewById(R.id.delete_button).performClick();
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shown(shownList).size() == 1);
        assertEquals(1, vault(main).length());
        assertNull(entry(main, "mail.example.org"));

        // The unlock session ends: the next add asks for the PIN again, then goes on and stores.
        SessionManager.getInstance().terminate();
        fillAdd(list, "www.third.net", "park", "", "pw3");
        unlockWithPin(list, "1234");
        await(() -> shown(shownList).contains("www.third.net park"));
        assertEquals(2, vault(main).length());
        assertEquals("pw3", entry(main, "www.third.net").getString("password"));
        assertPinNotStored(main, "1234");
    }

    /** The free tier keeps 10 entries: every fifth add offers backup only to subscribers, the 11th add is refused. */
    @Test
    public void freeTierRefusesTheEleventhEntry() throws Exception {
        MAuthMainActivity main = register("박영희", "01011110002");
        setPin(main, "1234");
        MAuthListActivity list = drawer(main, R.id.navigation_add, MAuthListActivity.class);
        unlockWithPin(list, "1234");
        for (int i = 1; i <= 10; i++)
            add(list, "site" + i + ".example.com", "user" + i, "", "pw" + i, i);

        shadowOf(list).clickMenuItem(R.id.menu_add);
        Dialog refusal = latestDialog();
        assertEquals(list.getString(R.string.need_subscribe_add_password_msg), message(refusal));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(list.findViewById(R.id.bottomSheet)).getState());
        button(refusal, DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MAuthPaymentActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10, vault(main).length());
    }

    /** Job 8: the site list shows the stored sites; a tap opens the web view on that site. */
    @Test
    public void siteListOpensTheStoredSite() throws Exception {
        MAuthMainActivity main = withTwoSites("이민수", "01011110003");

        SessionManager.getInstance().terminate();
        final MAuthWebListActivity sites = drawer(main, R.id.navigation_web_list, MAuthWebListActivity.class);
        unlockWithPin(sites, "1234");
        final TableLayout table = (TableLayout) sites.findViewById(R.id.siteTableLayout);
        await(() -> table.getChildCount() > 0);
        String texts = visibleTexts(sites);
        assertTrue(texts, texts.contains("Example\n") && texts.contains("mail.example.org\n"));

        MAuthWebViewActivity web = tapSite(sites, "mail.example.org");
        assertEquals("https://mail.example.org", shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    /** Job 9: the page asks MyPassword.getUserInfo(cb); after the unlock the stored login goes to cb. */
    @Test
    public void webViewHandsTheStoredLoginToThePage() throws Exception {
        final MAuthWebViewActivity web = openExample(withTwoSites("최지우", "01011110004"));

        // The unlock session has ended when the page asks: the web view asks for the PIN first.
        SessionManager.getInstance().terminate();
        callBridge(web.getWebView(), "getUserInfo", "window.fillLogin");
        unlockWithPin(web, "1234");
        await(() -> shadowOf(web.getWebView()).getLastEvaluatedJavascript() != null);
        String js = shadowOf(web.getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("(window.fillLogin)({") && js.endsWith("})"));
        JSONObject login = new JSONObject(js.substring(js.indexOf(")(") + 2, js.length() - 1));
        assertEquals("www.example.com", login.getString("url"));
        assertEquals("kim", login.getString("id"));
        assertEquals("pw1", login.getString("password"));
    }

    // ---- the app's own flows, as a person would run them

    /** A registered device whose vault holds two sites, added through the list (PIN 1234). */
    private static MAuthMainActivity withTwoSites(String name, String phone) throws Exception {
        MAuthMainActivity main = register(name, phone);
        setPin(main, "1234");
        MAuthListActivity list = drawer(main, R.id.navigation_add, MAuthListActivity.class);
        unlockWithPin(list, "1234");
        add(list, "www.example.com", "kim", "Example", "pw1", 1);
        add(list, "mail.example.org", "lee", "", "pw2", 2);
        list.finish();
        return main;
    }

    /** The add menu, the sheet's fields filled, the add button. */
    private static void fillAdd(MAuthListActivity list, String site, String id, String alias, String password) {
        shadowOf(list).clickMenuItem(R.id.menu_add);
        field(list, R.id.behavior_edit_site).setText(site);
        field(list, R.id.behavior_edit_id).setText(id);
        field(list, R.id.behavior_edit_alias).setText(alias);
        field(list, R.id.behavior_edit_password).setText(password);
        list.findViewById(R.id.behavior_button).performClick();
    }

    /** Adds an entry that becomes the count-th; every fifth the unsubscribed user closes the backup offer. */
    private static void add(MAuthListActivity list, String site, String id, String alias, String password, int count) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        fillAdd(list, site, id, alias, password);
        if (count % 5 == 0) {
            await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals(list.getString(R.string.need_subscribe_use_backup_msg), message(latestDialog()));
            button(latestDialog(), DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        await(() -> list.getListView().getCount() == count);
        assertEquals(count, vault(list).length());
    }

    /** Taps a list row (its "title desc" as shown) and waits for the sheet to show the entry. */
    private static void open(final MAuthListActivity list, String row) throws Exception {
        ListView view = list.getListView();
        int position = shown(list).indexOf(row);
        assertTrue(row, position >= 0);
        field(list, R.id.behavior_edit_password).setText("");
        view.performItemClick(view.getChildAt(position), position, position);
        await(() -> field(list, R.id.behavior_edit_password).length() > 0);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(list.findViewById(R.id.bottomSheet)).getState());
    }

    /** The site list from the drawer, then the web view of the "Example" site. */
    private static MAuthWebViewActivity openExample(MAuthMainActivity main) throws Exception {
        MAuthWebListActivity sites = drawer(main, R.id.navigation_web_list, MAuthWebListActivity.class);
        final TableLayout table = (TableLayout) sites.findViewById(R.id.siteTableLayout);
        await(() -> table.getChildCount() > 0);
        return tapSite(sites, "Example");
    }

    /** Taps the grid cell labelled so, and starts the web view it opens. */
    private static MAuthWebViewActivity tapSite(MAuthWebListActivity sites, String label) throws Exception {
        TableLayout table = (TableLayout) sites.findViewById(R.id.siteTableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                if (label.contentEquals(((TextView) cell.getChildAt(1)).getText())) {
                    assertTrue(cell.getChildAt(0).performClick());
                    return follow(sites, MAuthWebViewActivity.class);
                }
            }
        }
        throw new AssertionError("no site " + label);
    }

    /** The rows the list shows, as "title desc". */
    private static java.util.List<String> shown(MAuthListActivity list) {
        ListView view = list.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.itemTitle)).getText() + " "
                    + ((TextView) view.getChildAt(i).findViewById(R.id.itemName)).getText());
        return rows;
    }

    /**
     * The stored vault, decrypted with the session's hashed PIN once the app's tasks are done (each
     * decryption fetches the server secret with a fresh nonce, so it must not overlap the app's own).
     */
    private static JSONArray vault(Context context) throws Exception {
        awaitTasks();
        return PreferenceCrypto.decryptPreferenceInfo(context, SessionManager.getOnetimePassword());
    }

    private static JSONObject entry(Context context, String url) throws Exception {
        JSONArray vault = vault(context);
        for (int i = 0; i < vault.length(); i++)
            if (url.equals(vault.getJSONObject(i).getString("url")))
                return vault.getJSONObject(i);
        return null;
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static View button(Dialog dialog, int which) {
        return ((AlertDialog) dialog).getButton(which);
    }

    /** Job 6 beside a certificate stored without a url: a site entry still opens and is modified. */
    @Test
    public void siteEntryIsModifiedBesideACertificateWithoutUrl() throws Exception {
        MAuthMainActivity main = register("정수민", "01011110005");
        setPin(main, "1234");
        store(main, new JSONArray().put(cert("cn=홍길동()0001,ou=personal,o=yessign,c=kr", 2).put("url", null))
                .put(site("www.example.com", "kim", 1)));
        final MAuthListActivity list = drawer(main, R.id.navigation_add, MAuthListActivity.class);
        unlockWithPin(list, "1234");
        await(() -> shown(list).size() == 2);
        assertTrue(shown(list).contains(list.getString(R.string.yessign) + " 홍길동()0001"));

        open(list, "www.example.com kim");
        field(list, R.id.behavior_edit_password).setText("pw-new");
        list.findViewById(R.id.behavior_button).performClick();
        await(() -> "pw-new".equals(stored(main, "kim").getString("password")));
        assertEquals(2, vault(main).length());
        assertFalse(stored(main, "cn=홍길동()0001,ou=personal,o=yessign,c=kr").has("url"));
    }

    /** Job 6: deleting a certificate whose name is part of another certificate's subject deletes that one only. */
    @Test
    public void deletingACertificateKeepsTheOneWhoseSubjectContainsItsName() throws Exception {
        MAuthMainActivity main = register("한지민", "01011110006");
        setPin(main, "1234");
        store(main, new JSONArray().put(cert("cn=홍길동,ou=personal,o=yessign,c=kr", 3))
                .put(site("www.example.com", "kim", 2)).put(cert("cn=홍길동()0002,ou=personal,o=CrossCert,c=kr", 1)));
        final MAuthListActivity list = drawer(main, R.id.navigation_add, MAuthListActivity.class);
        unlockWithPin(list, "1234");
        await(() -> shown(list).size() == 3);

        open(list, list.getString(R.string.yessign) + " 홍길동");
        list.findViewById(R.id.delete_button).performClick();
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shown(list).size() == 2);
        assertEquals(2, vault(main).length());
        assertNull(stored(main, "cn=홍길동,ou=personal,o=yessign,c=kr"));
        assertEquals("c-cn=홍길동()0002,ou=personal,o=CrossCert,c=kr", stored(main, "cn=홍길동()0002,ou=personal,o=CrossCert,c=kr").getString("password"));
        assertTrue(shown(list).contains(list.getString(R.string.CrossCert) + " 홍길동()0002"));
    }

    /** Entries stored in the vault earlier (encrypted with PIN 1234, as the app does); then the session ends. */
    private static void store(MAuthMainActivity main, JSONArray entries) throws Exception {
        awaitTasks();
        SessionManager.getInstance().restart();
        PreferenceCrypto.encryptPreferenceInfo(main, entries, RsaCrypto.drivedPinHash("1234"));
        SessionManager.getInstance().terminate();
    }

    private static JSONObject site(String url, String id, long created) throws Exception {
        return new JSONObject().put("url", url).put("id", id).put("password", "pw-" + id).put("created", created);
    }

    /** A certificate login as a QR login stores it: the subject as id, the issuer, the site's host as url. */
    private static JSONObject cert(String subject, long created) throws Exception {
        String org = subject.substring(subject.indexOf(",o=") + 1);
        return new JSONObject().put("url", "www.bank.example").put("id", subject).put("password", "c-" + subject)
                .put("issuer", "ou=AccreditedCA," + org).put("created", created);
    }

    /** The stored entry with this id, or null. */
    private static JSONObject stored(Context context, String id) throws Exception {
        JSONArray vault = vault(context);
        for (int i = 0; i < vault.length(); i++)
            if (id.equals(vault.getJSONObject(i).getString("id")))
                return vault.getJSONObject(i);
        return null;
    }

    /**
     * Job 9 when the user goes on to other pages: a page of another site gets no login, the site's
     * own page does; a link to an app starts that app once.
     */
    @Test
    public void webViewGivesTheLoginOnlyToItsSite() throws Exception {
        final MAuthWebViewActivity web = openExample(withTwoSites("정하나", "01011110007"));
        final WebView page = web.getWebView();
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();

        SessionManager.getInstance().terminate();
        visit(page, "https://other.example/");
        callBridge(page, "getUserInfo", "window.steal");
        visit(page, "https://www.example.com/login");
        callBridge(page, "getUserInfo", "window.fillLogin");
        unlockWithPin(web, "1234");
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("(window.fillLogin)({"));

        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("exampleapp");
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(app, filter);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "intent://open#Intent;scheme=exampleapp;package=com.example.app;end"));
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals("exampleapp://open", started.getDataString());
        Intent next = shadowOf(web).getNextStartedActivity();
        assertFalse(next != null && next.filterEquals(started));
    }

    /** The web view goes to the address (a link the user follows) and loads its page. */
    private static void visit(WebView page, String url) {
        page.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
