/*
 * Generates and stores the key material that protects saved entries, then starts the follow-up
 * backup or ends the flow, depending on which constructor set the Mode. MAIN and SETTING take a
 * BaseHandler, while SETTING_DIALOG takes a SettingsDialogFragment. A SETTING run with the
 * fingerprint radio button creates a fingerprint RSA key pair and stores the password
 * RSA-encrypted. Every other run creates a new 16-byte random secret, stores it RSA-encrypted as
 * "encryptedKey" and derives the password AES key from it. Back on the UI thread, onPostExecute
 * dismisses the spinner and then starts a BackupTask, finishes the activity, or asks whether to
 * use the fingerprint.
 */
package com.bradezo.mypassword.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.ajalt.reprint.core.Reprint;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.crypto.AesHelper;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.fragment.SettingsDialogFragment;
import com.bradezo.mypassword.handler.BaseHandler;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONArray;

public class KeyGenerateTask extends AsyncTask<Boolean, Void, Boolean> {

    private static final String TAG = KeyGenerateTask.class.getSimpleName();

	private ProgressDialog progressDialog = null;
    private String password = null;
	private String errorMessage = null;

	private JSONArray items = null;
    private BaseHandler fragment = null;
	private Activity activity = null;
	private Mode mode = null;
    /**
     * Resource id of the chosen unlock option; only SETTING mode reads it, to pick both the key
     * path and the follow-up step.
     */
    private int radioId = 0;
    private JSONArray secondaryItems = null;
    /**
     * Set only by the SETTING_DIALOG constructor; showFingerprintDialog and that mode's branch of
     * onPostExecute read it, and the other modes leave it null.
     */
    private SettingsDialogFragment dialogFragment = null;

    public enum Mode {
        MAIN, SETTING, SETTING_DIALOG
    }


    public KeyGenerateTask( BaseHandler fragment, int radioId, String password )
    {
        Log.v(TAG, "KeyGenerateTask() SETTING 1");

        this.fragment = fragment;
        this.mode = Mode.SETTING;
        this.activity = this.fragment.getActivity();
        this.progressDialog = new ProgressDialog(this.activity);
        this.radioId = radioId;
        this.password = password;
    }

    /**
     * Chains to the three-argument constructor so that mode, activity, dialog, radioId and
     * password are set first, then adds the two arrays that the pattern/passcode backup in
     * onPostExecute passes on.
     */
    public KeyGenerateTask( BaseHandler fragment, int radioId, JSONArray items, JSONArray secondaryItems, String password )
    {
        this(fragment, radioId, password);
        Log.v(TAG, "KeyGenerateTask() SETTING 2");

        this.items = items;
        this.secondaryItems = secondaryItems;
    }

    /**
     * In MAIN mode radioId stays 0 and secondaryItems stays null; only items and password reach
     * the MAIN-type BackupTask.
     */
    public KeyGenerateTask(BaseHandler fragment, JSONArray items, String password ) {
        Log.v(TAG, "KeyGenerateTask() MAIN");

		this.mode = Mode.MAIN;
        this.fragment = fragment;
        this.activity = this.fragment.getActivity();
        this.progressDialog = new ProgressDialog(this.activity);
		this.items = items;
        this.password = password;
    }

    /**
     * This mode has no BaseHandler, so the fragment field stays null and only code that uses
     * dialogFragment may run for it.
     */
    public KeyGenerateTask(SettingsDialogFragment fragment, String password ) {
        Log.v(TAG, "KeyGenerateTask() SETTING_DIALOG");

        this.mode = Mode.SETTING_DIALOG;
        this.activity = fragment.getActivity();
        this.password = password;
        this.dialogFragment = fragment;
        this.progressDialog = new ProgressDialog(this.activity);
    }

    /**
     * Both buttons start a BackupTask with an empty array and the password, differing only in the
     * boolean flag: true for use and false for no use. Touches outside the dialog do not cancel
     * it, so one of the two buttons must be pressed to go on.
     */
    private Dialog showFingerprintDialog() {
        Log.v(TAG, "KeyGenerateTask-showConfirmFingerPrintDialog()");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.dialogFragment.getDialogView().getContext());
        builder.setPositiveButton(this.dialogFragment.getContext().getString(R.string.use), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                JSONArray array = new JSONArray();
                BackupTask task = new BackupTask( KeyGenerateTask.this.dialogFragment.getDialogView().getContext(), array, KeyGenerateTask.this.password, true );
                task.execute();
            }
        });

        builder.setNegativeButton(this.dialogFragment.getContext().getString(R.string.no_use), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                JSONArray array = new JSONArray();
                BackupTask task = new BackupTask( KeyGenerateTask.this.dialogFragment.getDialogView().getContext(), array, KeyGenerateTask.this.password, false);
                task.execute();
            }
        });

        builder.setTitle(this.dialogFragment.getContext().getString(R.string.use_fingerprint));
        builder.setIcon(this.dialogFragment.getContext().getResources().getDrawable(R.drawable.fp_x1));
        builder.setMessage(this.dialogFragment.getContext().getString(R.string.support_fingerprint_use_fingerprint_alert_msg));

        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        return dialog;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        Log.v(TAG, "KeyGenerateTask-doInBackground()");

        // Writes use apply(), which updates the in-memory preferences at once and saves to disk
        // asynchronously.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
        final SharedPreferences.Editor editor = pref.edit();

        try {

            // On the fingerprint path no AES secret is regenerated; the password is wrapped with
            // the new fingerprint key and also kept in SessionManager for the current session.
            if( this.mode == Mode.SETTING && this.radioId == R.id.fingerprint_radio_button )
            {
                RsaCrypto.generateRSAKeyPairForFingerPrintPin();
                String encPin = RsaCrypto.rsaEncryptForFingerPrintPin(this.password);

                editor.putString("encryptedFingerPrintDerivedPin", encPin);
                editor.putBoolean("useFingerPrint", true);
                editor.apply();
                SessionManager.setOnetimePassword(this.password);


            }
            else {

                if( this.mode == Mode.SETTING )
                {
                    // Leaving fingerprint unlock in settings clears the flag before the new random
                    // keys are made.
                    editor.putBoolean("useFingerPrint", false).apply();
                }


                //generate RSA key pairs.
                RsaCrypto.generateRSAKeyPairForRandom(this.activity);

                //generated random
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                // 16 bytes gives a 128-bit secret, which is encrypted with RSA for storage and
                // also passed to the AES key derivation.
                byte[] m_secret = new byte[16];
                random.nextBytes(m_secret);

                //store encrypted AES key.
                String rsaEncryptedKey = RsaCrypto.rsaEncryptForRandom(m_secret);
                // AesHelper.sUpdateServerSecretVersion is read right after this call and saved
                // together with the encrypted key, so these lines must stay in this order.
                AesHelper.getPasswordAESKey(m_secret,this.password, true);
                editor.putString("updateServerSecretVersion", AesHelper.sUpdateServerSecretVersion);
                editor.putString("encryptedKey", rsaEncryptedKey).apply();
            }

            return true;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
		return false;
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "KeyGenerateTask-onPreExecute()");
        // The spinner cannot be dismissed by an outside touch; onPostExecute dismisses it in every
        // mode.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(this.activity.getString(R.string.generate_encrypt_key));
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();

        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(Boolean isGenerated) {
        Log.v(TAG, "KeyGenerateTask-onPostExecute()");

        this.progressDialog.dismiss();
		super.onPostExecute(isGenerated);
		
        // In MAIN mode a failure with no message shows nothing and starts no backup.
        if (this.mode == Mode.MAIN) {
            if (isGenerated) {
	            BackupTask backupTask = new BackupTask( BackupTask.BackupType.MAIN, this.fragment, true, this.items, this.password);
	            backupTask.execute();

            } else {
                if( errorMessage != null )
                    MAuthUtil.centerToast(this.activity, errorMessage);
            }
            
        } else if (this.mode == Mode.SETTING) {
            // Pattern and passcode start a BackupTask with both item arrays; fingerprint only
            // toasts and finishes the activity, because its key was already stored in
            // doInBackground. Any other radio id does nothing.
            switch (this.radioId) {
                case R.id.pattern_radio_button:
                case R.id.passcode_radio_button:
                {
                    BackupTask backupTask = new BackupTask(this.fragment, this.items, this.secondaryItems, this.password);
                    backupTask.execute();
                }
                    break;

                case R.id.fingerprint_radio_button:
                {
                    MAuthUtil.centerToast(this.activity, R.string.with_fingerprint);
                    this.activity.finish();
                }
                    break;
            }
        } else if (this.mode == Mode.SETTING_DIALOG) {
            // Success, or a failure without a message, continues: the fingerprint is offered only
            // when hardware exists, a fingerprint is enrolled and the lock screen is secure.
            // Otherwise the backup runs with the flag false.
            if( !isGenerated && this.errorMessage != null ) {
                MAuthUtil.centerToast(this.dialogFragment.getDialogView().getContext(), this.errorMessage);
            } else {
                KeyguardManager km = (KeyguardManager) this.dialogFragment.getContext().getSystemService(Context.KEYGUARD_SERVICE);
                if( Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered() && km.isKeyguardSecure() ) {
                    showFingerprintDialog();
                } else {
                    JSONArray array = new JSONArray();
                    BackupTask task = new BackupTask(this.dialogFragment.getDialogView().getContext(), array, this.password, false);
                    task.execute();
                }
            }
            // The settings dialog is dismissed in every SETTING_DIALOG outcome, after any
            // fingerprint prompt has been shown.
            this.dialogFragment.getDialog().dismiss();
        }
    }
}
