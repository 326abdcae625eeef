package com.bradezo.mypassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.activity.MAuthSettingListActivity;
import com.bradezo.mypassword.activity.MAuthUnlockSettingActivity;
import com.bradezo.mypassword.common.crypto.FingerprintModule;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.host.AppServer;

import java.security.KeyPair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Fingerprint as the unlock method: chosen in the settings (job 10), then used for a QR login (job 4). */
public class FingerprintTest extends AppHost {

    /** A new process: no decrypt cipher parked in the app's fingerprint module from an earlier test. */
    @Before
    public void newProcess() {
        if (FingerprintModule.getInstance() != null)
            FingerprintModule.getInstance().setCryptoObject(null);
    }

    /** Job 10: PIN -> fingerprint after the PIN re-auth; the vault then opens with a recognised finger. */
    @Test
    public void unlockSettingSwitchesToFingerprint() throws Exception {
        MAuthMainActivity main = register("홍길동", "01040000001");
        MAuthSettingListActivity settings = fingerprintChosen(main, "mail.example");
        assertEquals(main.getString(R.string.with_fingerprint), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs(main).getBoolean("useFingerPrint", false));
        assertTrue(prefs(main).contains("encryptedFingerPrintDerivedPin"));
        assertPinNotStored(main, "1234");

        // back to PIN: the current method (fingerprint) re-authenticates, and the vault is read for the new PIN
        MAuthUnlockSettingActivity unlock = unlockSetting(settings);
        assertTrue(((RadioButton) unlock.findViewById(R.id.fingerprint_radio_button)).isChecked());
        unlock.findViewById(R.id.passcode_radio_button).performClick();
        touchSensor(true);
        Intent pin = started(unlock, MAuthPinActivity.class.getName());
        assertTrue(pin.getStringExtra("secureInfos").contains("s3cret!"));
    }

    /** Job 4 by fingerprint: the stored login is sent to the extension; a finger not recognised sends nothing. */
    @Test
    public void qrLoginUnlocksWithFingerprint() throws Exception {
        MAuthMainActivity main = register("홍길동", "01040000002");
        fingerprintChosen(main, "www.example.com");
        KeyPair extension = extension();

        String qr = server.openQr("READ", "www.example.com", extension);
        scan(main, qr);
        touchSensor(true);
        JSONObject[] sent = new JSONObject[1];
        await(() -> (sent[0] = server.readPutData(qr, extension)) != null);
        assertEquals("hong", sent[0].getString("id"));
        assertEquals("s3cret!", sent[0].getString("password"));
        assertPinNotStored(main, "1234");

        String refused = server.openQr("READ", "www.example.com", extension);
        scan(main, refused);
        touchSensor(false);
        await(() -> main.getString(R.string.fingerprint_authorize_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppServer.PHONE_READ, server.qrStatus(refused));
    }

    /**
     * PIN 1234 with one stored login for the site; then the device gets a sensor with an enrolled
     * finger and a secure lock screen, and the settings list's unlock row switches to fingerprint.
     */
    private static MAuthSettingListActivity fingerprintChosen(MAuthMainActivity main, String site) throws Exception {
        setPin(main, "1234");
        awaitTasks();
        SessionManager.getInstance().restart();
        PreferenceCrypto.encryptPreferenceInfo(main, new JSONArray().put(new JSONObject()
                .put("url", site).put("id", "hong").put("password", "s3cret!").put("created", 1)), RsaCrypto.drivedPinHash("1234"));
        SessionManager.getInstance().terminate();

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(main.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        MAuthSettingListActivity settings = drawer(main, R.id.navigation_settings, MAuthSettingListActivity.class);
        MAuthUnlockSettingActivity unlock = unlockSetting(settings);
        unlock.findViewById(R.id.fingerprint_radio_button).performClick();
        unlockWithPin(unlock, "1234");
        await(unlock::isFinishing);
        return settings;
    }

    private static MAuthUnlockSettingActivity unlockSetting(MAuthSettingListActivity settings) throws Exception {
        ListView list = settings.findViewById(R.id.setting_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return follow(settings, MAuthUnlockSettingActivity.class);
    }

    /** The fingerprint popup shows; the sensor recognises the finger or not. */
    private static void touchSensor(boolean recognised) throws Exception {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.view_cancel) != null;
        });
        if (recognised)
            sensor().authenticationSucceeds();
        else
            sensor().authenticationFails();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** Job 4 by fingerprint: a sensor that keeps timing out is restarted a few times, then the unlock fails and nothing is sent. */
    @Test
    public void qrLoginFailsWhenTheSensorKeepsTimingOut() throws Exception {
        MAuthMainActivity main = register("홍길동", "01040000003");
        fingerprintChosen(main, "www.example.com");
        String qr = server.openQr("READ", "www.example.com", extension());
        scan(main, qr);
        String failed = main.getString(R.string.fingerprint_authorize_fail);
        for (int i = 0; i < 20 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++)
            sensorTimesOut();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(AppServer.PHONE_READ, server.qrStatus(qr));
    }

    /** The fingerprint popup shows; the sensor gives up on the finger with a timeout. */
    private static void sensorTimesOut() throws Exception {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.view_cancel) != null;
        });
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "timeout");
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Job 10 with fingerprint: a finger not recognised leaves the popup listening; a recognised one goes on to the new PIN. */
    @Test
    public void unlockSettingLetsTheFingerTryAgain() throws Exception {
        MAuthMainActivity main = register("홍길동", "01040000004");
        MAuthUnlockSettingActivity unlock = unlockSetting(fingerprintChosen(main, "mail.example"));
        unlock.findViewById(R.id.passcode_radio_button).performClick();
        touchSensor(false);
        assertEquals(main.getString(R.string.fingerprint_authorize_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        touchSensor(true);
        Intent pin = started(unlock, MAuthPinActivity.class.getName());
        assertTrue(pin.getStringExtra("secureInfos").contains("s3cret!"));
    }
}
