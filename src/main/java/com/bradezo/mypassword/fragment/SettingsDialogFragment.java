/*
 * Runs a modal setup dialog where the user chooses a PIN or a pattern as the unlock method.
 * Confirming starts MAuthPinActivity or MAuthPatternActivity for a result. A successful result has
 * its PIN or pattern hashed with RsaCrypto.drivedPinHash and handed with this fragment to
 * KeyGenerateTask. The stored choice "mauth_unlock_key" in the default shared preferences selects
 * the initial radio button. The dialog cannot be dismissed by touching outside or pressing back,
 * and a failed result finishes the host activity.
 */
package com.bradezo.mypassword.fragment;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.github.ajalt.reprint.core.Reprint;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.task.KeyGenerateTask;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.crypto.RsaCrypto;

public class SettingsDialogFragment extends DialogFragment {
    private static final String TAG = SettingsDialogFragment.class.getSimpleName();
    /**
     * Inflated in onCreateDialog; null before that, which also holds for getDialogView.
     */
    private View dialogView = null;
    private SharedPreferences sharedPreferences = null;

    public SettingsDialogFragment() {
        Log.v(TAG, "SettingsDialogFragment()");
    }

    /**
     * Reads sharedPreferences, so it must run after onCreateDialog has loaded them.
     */
    private void initializeButton() {
        Log.v(TAG, "SettingsDialogFragment-initializeButton()");
        // The fingerprint option is hidden here: this dialog sets up a PIN or a pattern.
        dialogView.findViewById(R.id.fingerprint_radio_button).setVisibility(View.GONE);

        // A stored value of 2 preselects the pattern, and any other value, including the default
        // 1, preselects the PIN.
        int unlock_key = sharedPreferences.getInt("mauth_unlock_key", 1);
        if (unlock_key == 2) {
            ((RadioButton) dialogView.findViewById(R.id.pattern_radio_button)).setChecked(true);
        } else {
            ((RadioButton) dialogView.findViewById(R.id.passcode_radio_button)).setChecked(true);
        }

        Button btn = (Button) dialogView.findViewById(R.id.settings_confirm_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String encryptedKey = sharedPreferences.getString("encryptedKey", "");
                String secureInforString = sharedPreferences.getString("secureInfos", "");

                // Saved entries with no stored key stop the setup here and finish the host
                // activity without launching either screen.
                if(!secureInforString.isEmpty() && encryptedKey.isEmpty()){
                    // Stored passwords exist but there is no encrypted key to unlock them
                    Toast.makeText(getContext(), getString(R.string.unlock_stored_password), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }else{
                    RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.mode_radio_group);
                    int radioId = radioGroup.getCheckedRadioButtonId();
                    // With no button checked (id -1) nothing is launched and the dialog stays
                    // open.
                    switch (radioId) {
                        case R.id.passcode_radio_button:
                            Intent pinIntent = new Intent(getContext(), MAuthPinActivity.class);
                            // The request code is passed both as an extra and to
                            // startActivityForResult, so the launched screen and onActivityResult
                            // see the same value.
                            pinIntent.putExtra("requestCode", 1);
                            startActivityForResult(pinIntent, 1);
                            break;
                        case R.id.pattern_radio_button:
                            Intent patternIntent = new Intent(getContext(), MAuthPatternActivity.class);
                            patternIntent.putExtra("requestCode", 2);
                            startActivityForResult(patternIntent, 2);
                            break;
                        default:
                            break;
                    }
                }

            }
        });
    }

    /**
     * Exposes the inflated view; returns null until onCreateDialog has run.
     */
    public View getDialogView() {
        return dialogView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "SettingsDialogFragment-onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two request and result code pairs count as success; each request expects its
        // own result code.
        if ((requestCode == 1 && resultCode == 9) || (requestCode == 2 && resultCode == 10)) {
            String password = null;
            if (requestCode == 1) {
                String pin = data.getStringExtra("extraPin");
                // The PIN and the pattern both go through the same hash, so the key task receives
                // a derived value, not the raw input.
                password = RsaCrypto.drivedPinHash(pin);
            } else if (requestCode == 2) {
                String pattern = data.getStringExtra("extraPattern");
                password = RsaCrypto.drivedPinHash(pattern);
            } else {
                MAuthUtil.centerToast(getContext(), getString(R.string.unknown_unlock_state_msg));
                return;
            }
            // The task gets this fragment as well as the derived value.
            new KeyGenerateTask(SettingsDialogFragment.this, password).execute();
        } else if (resultCode == 6 || resultCode == 7) {
            MAuthUtil.centerToast(getActivity(), getString(R.string.cancel));
            int mauth_unlock_key = sharedPreferences.getInt("mauth_unlock_key", 1);
            if (Reprint.isHardwarePresent()) {
                KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                // Without a secure lock screen the fingerprint option is disabled and a message
                // explains why.
                if (!keyguardManager.isKeyguardSecure()) {
                    MAuthUtil.centerToast(getContext(), getString(R.string.phone_lock_after_use_fingerpirnt));
                    dialogView.findViewById(R.id.fingerprint_radio_button).setEnabled(false);
                } else {
                    // With fingerprint hardware and a secured lock screen, a missing value still
                    // selects the PIN, as the hidden fingerprint option cannot be set up here.
                    mauth_unlock_key = sharedPreferences.getInt("mauth_unlock_key", 1);
                }
            } else {
                dialogView.findViewById(R.id.fingerprint_radio_button).setEnabled(false);
            }

            // Same mapping as initializeButton, plus 0 selects the fingerprint button.
            if (mauth_unlock_key == 2)
                ((RadioButton) dialogView.findViewById(R.id.pattern_radio_button)).setChecked(true);
            else if (mauth_unlock_key == 0)
                ((RadioButton) dialogView.findViewById(R.id.fingerprint_radio_button)).setChecked(true);
            else
                ((RadioButton) dialogView.findViewById(R.id.passcode_radio_button)).setChecked(true);
        } else {
            // Any other outcome, including a success code paired with the wrong request, shows a
            // message and finishes the host activity.
            MAuthUtil.centerToast(getContext(), getString(R.string.regist_fail_exit_app));
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.v(TAG, "SettingsDialogFragment-onCreateDialog()");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog builder attaches the view itself.
        dialogView = inflater.inflate(R.layout.fragment_settings_dialog, null);

        // Loaded before initializeButton, which reads it immediately.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        initializeButton();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final Dialog alertDlg = builder.create();
        // Outside touches do not close the dialog.
        alertDlg.setCanceledOnTouchOutside(false);

        //해당 다이얼로그 BACK 키 비활성화
        alertDlg.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a completed, uncanceled back release is consumed; returning false for every
                // other key leaves normal handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    return true;
                }
                return false;
            }
        });
        return alertDlg;
    }
}
