/*
 * Lets the user switch the unlock method among fingerprint, PIN and pattern after proving the
 * current method again. onCreate builds the screen, and initializeRadioButton last enables the
 * fingerprint option only when hardware, a secure lock screen and an enrolled finger exist, checks
 * the stored mode's button and listens for changes. A change starts a check of the current method:
 * a PIN or pattern activity (requests 3 and 4), or a fingerprint popup that posts its own result
 * as request 5. onActivityResult sends requests 3 to 5 to processLoginResult, which starts
 * UnlockSettingLoadTask, and requests 1 and 2 to processRegistResult, which starts
 * KeyGenerateTask. A cancel checks storedModeId's button again.
 */
package com.bradezo.mypassword.activity;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.crypto.FingerprintModule;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.handler.UnlockHelper;
import com.bradezo.mypassword.task.KeyGenerateTask;
import com.bradezo.mypassword.task.UnlockSettingLoadTask;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;

/**
 * 인증설정(잠금해제) 과정을 수행하는 Activity
 */
public class MAuthUnlockSettingActivity extends AppCompatActivity {
    private static final String logTag = MAuthUnlockSettingActivity.class.getSimpleName();

    /**
     * This is set only when fingerprint hardware is present; otherwise it stays false.
     */
    private boolean keyguardSecure = false;
    /**
     * Holds the popup returned by showFingerPrintDialog so the authentication callbacks can
     * dismiss it.
     */
    private AlertDialog fingerPrintDialog = null;
    /**
     * Created in initializeContent and handed to both background tasks.
     */
    private UnlockHelper unlockHelper = null;
    /**
     * This stays null until initializeRadioButton reaches its end; its checked id is the mode the
     * tasks are asked to switch to.
     */
    private RadioGroup modeRadioGroup = null;
    /** The button of the stored mode, checked again when a change is cancelled. */
    private int storedModeId = View.NO_ID;


    /**
     * Handles results from re-entering the current credential: request 3 is PIN, 4 is pattern, 5
     * is fingerprint. Any result other than 9, 10 or 11 is a cancel (8 for fingerprint): the
     * stored mode's button is checked again.
     */
    private void processLoginResult(int requestCode, int resultCode, Intent data) {
        Log.v(logTag, "MAuthUnlockSettingActivity-loginProcessResult()");
        // Results 9 and 10 come from the PIN and pattern screens, and 11 is what the fingerprint
        // listener's onSuccess posts itself.
        if (resultCode == 10 || resultCode == 9 || resultCode == 11) {

            // 패턴, 핀 입력후 처리
            if (requestCode == 3 || requestCode == 4) {
                String unlockInput = null;
                if (requestCode == 3) {
                    unlockInput = data.getStringExtra("extraPin");
                } else if (requestCode == 4) {
                    unlockInput = data.getStringExtra("extraPattern");
                }

                // Only this hash of the entered PIN or pattern is passed on, together with the
                // newly checked button id as the target mode.
                String drivedPinHash = RsaCrypto.drivedPinHash(unlockInput);
                new UnlockSettingLoadTask(unlockHelper, modeRadioGroup.getCheckedRadioButtonId(), drivedPinHash).execute();
                // 등록된 지문이 있을 경우에는 해제하고, 없을경우에는 지문등록안내 다이얼로그를 띄운다.
            } else if (requestCode == 5) {
                // If every enrolled finger was removed since the screen opened, the enrolment
                // dialog is shown instead. No hash is passed on success because nothing was typed.
                if (!Reprint.hasFingerprintRegistered()) {
                    showRegistFingerPrintDialog();
                } else {
                    new UnlockSettingLoadTask(unlockHelper, modeRadioGroup.getCheckedRadioButtonId(), null).execute();
                }
            } else {
                MAuthUtil.centerToast(getApplicationContext(), getString(R.string.unknown_unlock_state_msg));
                finish();
            }
        } else {
            // Checking the old button fires the change listener again, but it returns at once
            // because checkedId equals storedModeId, so no new check begins.
            modeRadioGroup.check(storedModeId);
        }
    }

    /**
     * 등록과정의 결과에 따른 후처리
     */
    private void processRegistResult(int requestCode, int resultCode, Intent data) {
        Log.v(logTag, "MAuthUnlockSettingActivity-registProcessResult()");
        try {
            if (resultCode == 9 || resultCode == 10) {
                // 패턴, 핀 입력후 처리
                String unlockInput = null;
                // Request 1 carries a PIN and request 2 a pattern; any other request shows a toast
                // and closes the screen.
                if (requestCode == 1) {
                    unlockInput = data.getStringExtra("extraPin");
                } else if (requestCode == 2) {
                    unlockInput = data.getStringExtra("extraPattern");
                } else {
                    MAuthUtil.centerToast(getApplicationContext(), getString(R.string.unknown_unlock_state_msg));
                    finish();
                    return;
                }

                String drivedPinHash = RsaCrypto.drivedPinHash(unlockInput);

                // Both extras are JSON array strings. When one is missing or empty, its array
                // stays null and null is passed to the task.
                String secureInfos = data.getStringExtra("secureInfos");
                String backupSecureInfos = data.getStringExtra("backupSecureInfos");

                // A fingerprint target needs only the hash; a PIN or pattern target also receives
                // the parsed arrays.
                if (modeRadioGroup.getCheckedRadioButtonId() == R.id.fingerprint_radio_button) {
                    new KeyGenerateTask(unlockHelper, modeRadioGroup.getCheckedRadioButtonId(), drivedPinHash).execute();
                } else {
                    JSONArray secureInfosArray = null;
                    if (!TextUtils.isEmpty(secureInfos)) {
                        secureInfosArray = new JSONArray(secureInfos);
                    }

                    JSONArray backupSecureInfosArray = null;
                    if (!TextUtils.isEmpty(backupSecureInfos)) {
                        backupSecureInfosArray = new JSONArray(backupSecureInfos);
                    }

                    new KeyGenerateTask(unlockHelper, modeRadioGroup.getCheckedRadioButtonId(), secureInfosArray, backupSecureInfosArray, drivedPinHash).execute();
                }
            } else if (resultCode == 6 || resultCode == 7) {
                MAuthUtil.centerToast(this, getString(R.string.cancel));
                modeRadioGroup.check(storedModeId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            MAuthUtil.centerToast(MAuthUnlockSettingActivity.this, e.getMessage());
            finish();
        }
    }

    /**
     * 잠금해제 설정화면의 기본적인 Content 초기 설정을 하는 함수
     */
    private void initializeContent() {
        Log.v(logTag, "MAuthUnlockSettingActivity-initializeContent()");
        // This must run before any findViewById call; onCreate calls it first for that reason.
        setContentView(R.layout.activity_mauth_unlock_setting);

        TextView headerText = (TextView) findViewById(R.id.textView);
        headerText.setText(getString(R.string.select_auth));

        unlockHelper = new UnlockHelper(this);
    }

    /**
     * 지문등록안내 다이얼로그를 띄움.
     */
    private void showRegistFingerPrintDialog() {
        Log.v(logTag, "MAuthUnlockSettingActivity-showRegistFingerPrintDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.zxing_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    // If no activity handles this action, the exception is printed and the screen
                    // still closes through finish below.
                    Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        builder.setIcon(getResources().getDrawable(R.drawable.fp_x1));
        builder.setTitle(getString(R.string.fingerprint_regist));
        builder.setMessage(getString(R.string.need_fingerprint_regist));

        Dialog dialog = builder.create();
        // Touching outside does not close the dialog, so the OK button is the path the code
        // provides.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 상단ToolBar 초기화 및 색상 변경
     */
    private void initializeActionBar() {
        Log.v(logTag, "MAuthUnlockSettingActivity-initializeActionBar()");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void hideConfirmButton() {
        // Nothing needs confirming on this screen: picking another radio button starts the change
        // at once.
        Log.v(logTag, "MAuthUnlockSettingActivity-hideConfirmButton()");
        Button confirmButton = (Button) findViewById(R.id.settings_confirm_button);
        confirmButton.setVisibility(View.GONE);
    }

    /**
     * 잠금해제 설정 화면인 Activity에서 지문인식 가능 유무에 따라 선택가능여부를 적용하였다.
     * 지문인식, 핀, 패턴 에 대한 선택가능 유무 및 표현에 관한 메소드를 정의하였다.
     * 라디오버튼 별로 라디오그룹의 OnCheckedChangeListener로 처리하였다.
     */
    private void initializeRadioButton() {
        Log.v(logTag, "MAuthUnlockSettingActivity-initializeRadioButton()");
        // There are three outcomes. Without hardware, the fingerprint button is hidden. Without a
        // secure lock screen or without an enrolled finger, it is disabled with a toast. Otherwise
        // it is enabled.
        if (Reprint.isHardwarePresent()) {
            keyguardSecure = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
            if (!keyguardSecure) {
                MAuthUtil.centerToast(this, getString(R.string.phone_lock_after_use_fingerpirnt));
                RadioButton fingerprintRadioButton = (RadioButton) findViewById(R.id.fingerprint_radio_button);
                fingerprintRadioButton.setEnabled(false);
            } else if (!Reprint.hasFingerprintRegistered()) {
                MAuthUtil.centerToast(this, getString(R.string.need_regist_use_fingerprint));
                RadioButton fingerPrintRadioButton = (RadioButton) findViewById(R.id.fingerprint_radio_button);
                fingerPrintRadioButton.setEnabled(false);
            } else {
                findViewById(R.id.fingerprint_radio_button).setEnabled(true);
            }
        } else {
            RadioButton fingerprintRadioButton = (RadioButton) findViewById(R.id.fingerprint_radio_button);
            fingerprintRadioButton.setEnabled(false);
            fingerprintRadioButton.setVisibility(View.GONE);
        }

        // The stored mode is tested in the order fingerprint, pattern, PIN. A stored fingerprint
        // mode whose button is disabled is tested against pattern and PIN next, and if neither
        // matches, the screen closes.
        if (findViewById(R.id.fingerprint_radio_button).isEnabled() && MAuthUtil.isFingerPrintAuth(getApplicationContext())) {
            RadioButton fingerprintRadioButton = (RadioButton) findViewById(R.id.fingerprint_radio_button);
            fingerprintRadioButton.setChecked(true);
        } else if (MAuthUtil.isPatternAuth(getApplicationContext())) {
            RadioButton patternRadioButton = (RadioButton) findViewById(R.id.pattern_radio_button);
            patternRadioButton.setChecked(true);
        } else if (MAuthUtil.isPinAuth(getApplicationContext())) {
            RadioButton passcodeRadioButton = (RadioButton) findViewById(R.id.passcode_radio_button);
            passcodeRadioButton.setChecked(true);
        } else {
            MAuthUtil.centerToast(this, R.string.unknown_stored_auth_setting);
            finish();
            // Returning here leaves modeRadioGroup null and installs no listener.
            return;
        }

        modeRadioGroup = (RadioGroup) findViewById(R.id.mode_radio_group);
        // The buttons are checked above before the listener is attached, so the starting selection
        // triggers no check.
        storedModeId = modeRadioGroup.getCheckedRadioButtonId();
        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                // The stored mode checked again after a cancel needs nothing.
                if (checkedId == storedModeId) {
                    return;
                }
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MAuthUnlockSettingActivity.this);

                // When secure infos exist but no encrypted key is stored, the change only shows a
                // toast and no check is started.
                if (!pref.getString("secureInfos", "").isEmpty()
                        && pref.getString("encryptedKey", "").isEmpty()) {
                    MAuthUtil.centerToast(MAuthUnlockSettingActivity.this, R.string.unlock_stored_password);
                } else if (MAuthUtil.isFingerPrintAuth(getApplicationContext())) {

                    // 현재 인증방식이 지문인식이면, 지문 인식을 시작하는 dialog를 띄운다.
                    final AuthenticationListener fpc = new AuthenticationListener() {
                        @Override
                        public void onFailure(AuthenticationFailureReason code, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                            // A finger not recognised is not fatal: the sensor keeps listening and
                            // the popup stays for another try (or its cancel button).
                            if (!fatal) {
                                MAuthUtil.centerToast(getApplicationContext(), R.string.fingerprint_authorize_fail);
                                return;
                            }
                            // A fatal failure closes both the popup and the screen.
                            fingerPrintDialog.dismiss();
                            MAuthUtil.centerToast(getApplicationContext(), R.string.fingerprint_authorize_fail);

                            finish();
                        }

                        @Override
                        public void onSuccess(int moduleTag) {
                            fingerPrintDialog.dismiss();
                            Intent intent = new Intent();
                            intent.putExtra("extraFingerPrint", 0);
                            // This feeds request 5 with result 11 into the same path a real
                            // activity result takes; processLoginResult does not read the extra.
                            onActivityResult(5, 11, intent);
                        }
                    };

                    // The reference is kept so the callbacks above can dismiss this popup.
                    fingerPrintDialog = showFingerPrintDialog(fpc, group);
                } else if (MAuthUtil.isPatternAuth(getApplicationContext())) {

                    // 현재 인증방식이 패턴이면, 패턴 입력 Activity를 띄운다.
                    Intent patternIntent = new Intent(getApplicationContext(), MAuthPatternActivity.class);
                    startActivityForResult(patternIntent, 4);
                } else if (MAuthUtil.isPinAuth(getApplicationContext())) {

                    // 현재 인증방식이 핀번호이면, 핀번호 입력 Activity를 띄운다.
                    Intent pinIntent = new Intent(getApplicationContext(), MAuthPinActivity.class);
                    startActivityForResult(pinIntent, 3);
                } else {
                    // Reached when the stored mode is none of the three.
                    MAuthUtil.centerToast(MAuthUnlockSettingActivity.this, getString(R.string.unknown_unlock_state_msg));
                    finish();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(logTag, "MAuthUnlockSettingActivity-onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // 11 : fingerPrint, 8 : FingerPrint Cancel
        if (requestCode == 4 || requestCode == 3 || requestCode == 5) {
            processLoginResult(requestCode, resultCode, data);
        } else if (requestCode == 1 || requestCode == 2) {
            processRegistResult(requestCode, resultCode, data);
        } else {
            MAuthUtil.centerToast(this, getString(R.string.regist_fail));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(logTag, "MAuthUnlockSettingActivity-onCreate()");
        super.onCreate(savedInstanceState);

        // The layout must exist before the toolbar and button lookups. initializeRadioButton runs
        // last because it may finish the activity.
        initializeContent();

        initializeActionBar();

        hideConfirmButton();

        initializeRadioButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(logTag, "MAuthUnlockSettingActivity-onOptionsItemSelected()");
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the fingerprint popup, builds the shared decrypt CryptoObject if none is cached, and
     * starts Reprint listening with fpc. The dialog is returned even when setup failed and it has
     * already been dismissed.
     */
    public AlertDialog showFingerPrintDialog(final AuthenticationListener fpc, final RadioGroup radioGroup) {
        Log.v(logTag, "MAuthUnlockSettingActivity-showFingerPrintDialog()");
        final AlertDialog dialog = new AlertDialog.Builder(radioGroup.getContext()).create();

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.fingerprint_popup_view, null);

        try {
            dialog.setView(popupView);
            dialog.setCanceledOnTouchOutside(false);
            // The dialog is shown before authentication starts, so a setup exception below
            // dismisses a popup that is already visible.
            dialog.show();

            Button cancelButton = (Button) popupView.findViewById(R.id.view_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The order is: close the popup, stop the sensor, then post result 8, which
                    // processLoginResult treats as a cancel that checks the stored mode's button
                    // again.
                    dialog.dismiss();
                    Reprint.cancelAuthentication();
                    onActivityResult(5, 8, null);

                }
            });

            // 지문인식 CryptoObject가 없으면 생성한다.
            FingerprintModule fp = FingerprintModule.getInstance();

            // The CryptoObject lives in the FingerprintModule singleton, so it is built once and
            // reused by later popups.
            if (fp.getCryptoObject() == null) {
                FingerprintModule.getInstance().setCryptoObject(
                        new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject(
                                RsaCrypto.initCipherForFingerPrint(Cipher.DECRYPT_MODE)
                        )
                );
            }

            // 지문 인식을 시작한다.
            Reprint.authenticate(fpc);
        } catch (KeyPermanentlyInvalidatedException e) {
            // Clearing the cached CryptoObject after the keystore key was invalidated makes the
            // next popup try to build it again.
            FingerprintModule.getInstance().setCryptoObject(null);
            e.printStackTrace();
            dialog.dismiss();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MAuthUtil.showAddFingerPrintWarningDialog(MAuthUnlockSettingActivity.this, false);
                }
            });

        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException e) {
            // Any other cipher setup error shows a failure toast and closes the screen.
            e.printStackTrace();
            dialog.dismiss();
            MAuthUtil.centerToast(MAuthUnlockSettingActivity.this, R.string.fingerprint_authorize_fail);
            finish();
        }

        return dialog;
    }
}
