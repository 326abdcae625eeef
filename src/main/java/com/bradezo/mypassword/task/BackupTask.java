/*
 * Encrypts the password entry array on a background thread and, depending on the BackupType fixed
 * by the constructor, saves it to local preferences, sends it to the third-party backup store, or
 * both, then updates the calling screen. The first constructor takes the type and a backup flag
 * from the caller. The second uses SETTING with separate local and backup arrays, the third uses
 * SETTING_DIALOG with a plain Context and optional fingerprint enrolment, and the fourth uses
 * BACKUP after recording the chosen store. doInBackground sets result and errorMessage, and
 * onPostExecute branches on the same type to toast, refresh or finish.
 */
package com.bradezo.mypassword.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.BaseHandler;

import org.json.JSONArray;

public class BackupTask extends AsyncTask<JSONArray, Integer, Boolean> {
    private static final String TAG = BackupTask.class.getSimpleName();

    private ProgressDialog progressDialog = null;
    /**
     * Read only for MAIN and LIST: when true, the same data is also sent to the third-party backup
     * and a completion toast is shown.
     */
    private boolean backupEnabled = false;
    private JSONArray data = null;
    private String password = null;
    private BaseHandler handler = null;
    private Activity activity = null;
    private BackupType type = null;
    private String errorMessage = null;
    /**
     * Set only by the SETTING constructor; when non-null it is what goes to the backup, while data
     * goes to local preferences.
     */
    private JSONArray secondaryData = null;
    private boolean useFingerPrint = false;
    /**
     * Set only by the SETTING_DIALOG constructor, which leaves handler and activity null; later
     * code therefore chooses between activity and context.
     */
    private Context context = null;

    public enum BackupType {
        MAIN,
        SETTING,
        SETTING_DIALOG,
        LIST,
        BACKUP,
    }

    public BackupTask(BackupType type, BaseHandler handler, boolean backupEnabled, JSONArray jArray, String password) {
        Log.v(TAG, "DataEncryptTask() 1");
        this.type = type;
        
        this.handler = handler;
        this.activity = this.handler.getActivity();
        
        this.backupEnabled = backupEnabled;
        data = jArray;
        this.password = password;

        progressDialog = new ProgressDialog(this.activity);
    }

    public BackupTask(BaseHandler handler, JSONArray data, JSONArray secondaryData, String password) {
        Log.v(TAG, "DataEncryptTask() 2");
        type = BackupType.SETTING;
        
        this.handler = handler;
        this.activity = this.handler.getActivity();
        progressDialog = new ProgressDialog(this.activity);
        this.data = data;
        this.secondaryData = secondaryData;
        this.password = password;
    }

    public BackupTask(Context context, JSONArray data, String password, boolean useFingerPrint) {
        Log.v(TAG, "DataEncryptTask() 3");
        type = BackupType.SETTING_DIALOG;

        this.data = data;
        this.password = password;
        this.context = context;
        this.useFingerPrint = useFingerPrint;

        progressDialog = new ProgressDialog(this.context);
    }

    public BackupTask(BaseHandler handler, int checkedId, JSONArray data, String password) {
        Log.v(TAG, "DataEncryptTask() 4");
        type = BackupType.BACKUP;

        this.handler = handler;
        this.activity = this.handler.getActivity();

        progressDialog = new ProgressDialog(this.activity);

        // The chosen store is written to preferences here, before execute() runs, regardless of
        // how the task turns out; any radio id other than the two known buttons removes the key.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preference.edit();
        if(checkedId == R.id.dropbox_radio_button)
            editor.putString("backupStore", "MAuth_DropBox").apply();
        else if(checkedId == R.id.google_drive_radio_button)
            editor.putString("backupStore", "MAuth_GoogleDrive").apply();
        else
            editor.remove("backupStore").apply();

        this.data = data;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "DataEncryptTask-onPreExecute()");
        
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // SETTING_DIALOG has no activity, so its message must come from context.
        if (type == BackupType.BACKUP)
            progressDialog.setMessage(activity.getString(R.string.backuping));
        else if (type == BackupType.SETTING_DIALOG)
            progressDialog.setMessage(context.getString(R.string.data_encrypt_msg));
        else
            progressDialog.setMessage(activity.getString(R.string.data_encrypt_msg));

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(JSONArray... params) {
        Log.v(TAG, "DataEncryptTask-doInBackground()");
        
        Boolean result = false;
        
        try {
            // The local copy is written first; if that throws, the backup upload is skipped.
            if (type == BackupType.MAIN || type == BackupType.LIST) {
                PreferenceCrypto.encryptPreferenceInfo(activity, data, password);
                
                if (backupEnabled)
                    PreferenceCrypto.encryptBackupTo3rdParty(activity, data, password);
            
                result = true;
            } else if (type == BackupType.SETTING) {
                // Either array may be null to skip that destination; a non-empty password is also
                // kept as the session's one-time password.
                if (data != null)
                    PreferenceCrypto.encryptPreferenceInfo(activity, data, password);

                if (secondaryData != null)
                    PreferenceCrypto.encryptBackupTo3rdParty(activity, secondaryData, password);

				if(!TextUtils.isEmpty(password))
					SessionManager.setOnetimePassword(password);

                result = true;
            } else if (type == BackupType.SETTING_DIALOG) {
                PreferenceCrypto.encryptPreferenceInfo(context, data, password);

                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preference.edit();
                // After re-encrypting with the new password, the session's cached one-time
                // password is cleared and the session is terminated.
                SessionManager.setOnetimePassword(null);
                SessionManager.getInstance().terminate();

                // With fingerprint enabled, a fresh RSA key pair is generated and the password is
                // stored RSA-encrypted under encryptedFingerPrintDerivedPin, which ModifyItemTask
                // decrypts after a fingerprint match; the editor is applied only on this path.
                if (useFingerPrint) {
                    RsaCrypto.generateRSAKeyPairForFingerPrintPin();
                    String encrypted = RsaCrypto.rsaEncryptForFingerPrintPin(password);
                    editor.putBoolean("useFingerPrint", true);
                    editor.putString("encryptedFingerPrintDerivedPin", encrypted).apply();
                }
                
                result = true;
            } else if (type == BackupType.BACKUP) {
                PreferenceCrypto.encryptBackupTo3rdParty(activity, data, password);
                
                result = true;
            }
		} catch (AuthTimeoutException e) {
            e.printStackTrace();
			
			// activity is null for SETTING_DIALOG, so the message string comes from context.
			errorMessage = (activity != null ? activity : context).getString(R.string.timeout_authorize);
			result = false;
		} catch (ServerException e) {
            e.printStackTrace();
            // checkError needs an activity; without one the raw exception message is used, and a
            // null result falls back to the relogin string.
            errorMessage = activity != null ? MAuthUtil.checkError(e, activity, handler) : e.getMessage();
            if (errorMessage == null)
                errorMessage = (activity != null ? activity : context).getString(R.string.disconnect_relogin);

            result = false;
        } catch (Exception e) {
            errorMessage = e.getMessage();

            result = false;
        }
        
        return result; 
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.v(TAG, "DataEncryptTask-onPostExecute()");
        
        super.onPostExecute(result);
        progressDialog.dismiss();
        
        try {
            if (type == BackupType.MAIN) {
                if (result) {
                    if (backupEnabled) {
                        MAuthUtil.centerToast(activity, R.string.complete);

                        // With backup on, the array is re-sorted through sortArrayCreated before
                        // the main screen refreshes, and the count label below uses the re-sorted
                        // array.
                        data = MAuthUtil.sortArrayCreated(activity, data.toString());
                        MAuthMainActivity mainActivity = (MAuthMainActivity) activity;
                        mainActivity.mainActivityOnResume();
                    }

                    // An empty array leaves the count label unchanged.
                    if (data.length() > 0) {
                        TextView textView = (TextView) activity.findViewById(R.id.passwrod_count);
                        textView.setText(String.valueOf(data.length()) + activity.getString(R.string.ea));
                    }
                } else {
                    MAuthUtil.centerToast(activity, errorMessage);
                }
            } else if (type == BackupType.LIST) {
                // A failed LIST save closes the list screen; on success a toast appears only when
                // a backup was also made.
                if (!result) {
                    MAuthUtil.centerToast(activity, errorMessage);
                    activity.finish();
                } else if (result && backupEnabled){
                    MAuthUtil.centerToast(activity, R.string.complete);
                }
            } else if (type == BackupType.SETTING) {
                if (result)
                    MAuthUtil.centerToast(activity, R.string.regist_complete);
                else
                    MAuthUtil.centerToast(activity, errorMessage);

                activity.finish();
            }  else if (type == BackupType.SETTING_DIALOG) {
                // Both success paths end silently; only a failure that carries a message shows a
                // toast.
                if (result && useFingerPrint)
                    return;

                if (!result  && errorMessage != null) {
                    MAuthUtil.centerToast(context, errorMessage);
                }
            } else if (type == BackupType.BACKUP) {
                if (result)
                    MAuthUtil.centerToast(activity, R.string.backup_complete);
                else
                    MAuthUtil.centerToast(activity, errorMessage);

                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            MAuthUtil.centerToast(activity, e.getMessage());
        }
    }

}
