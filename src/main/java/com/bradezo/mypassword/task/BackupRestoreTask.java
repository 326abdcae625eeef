/*
 * Restores a third-party backup. doInBackground reads hashedPassword from the backup descriptor
 * and decrypts the stored backup with it off the UI thread. onPostExecute then either reports
 * failure and reopens the settings dialog, or copies the fingerprint and unlock settings into
 * default preferences and passes the decrypted array to KeyGenerateTask. A spinner dialog shows
 * from onPreExecute until onPostExecute dismisses it. decryptedData, hashedPassword and
 * errorMessage are written in the background step and read only in onPostExecute, which AsyncTask
 * runs after doInBackground returns.
 */
package com.bradezo.mypassword.task;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.handler.MainHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupRestoreTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = BackupRestoreTask.class.getSimpleName();

    private ProgressDialog progressDialog = null;
    private JSONObject backupInfo = null;

    /**
     * Set in doInBackground and read in onPostExecute; it may be empty when the backup holds no
     * entries, which counts as nothing to restore rather than as an error.
     */
    private String decryptedData = null;
    private String hashedPassword = null;
    private String errorMessage = null;

    private MainHandler handler = null;
    private MAuthMainActivity activity = null;

    public BackupRestoreTask(MainHandler handler, JSONObject backupInfo) {
        Log.v(TAG, "DecryptBackuptTask()");
        this.handler = handler;
        this.backupInfo = backupInfo;

        // The cast requires the handler's activity to be MAuthMainActivity, whose
        // showSettingDialog is called after a failed or empty restore.
        activity = (MAuthMainActivity) this.handler.getActivity();
        progressDialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "DecryptBackuptTask-onPreExecute()");

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getString(R.string.backup_refairing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.v(TAG, "DecryptBackuptTask-doInBackground()");

        Boolean result = false;
        try {
            hashedPassword = backupInfo.getString("hashedPassword");
            // A missing key throws JSONException, which the generic catch handles; an empty value
            // returns false before any decryption and leaves errorMessage null.
            if (TextUtils.isEmpty(hashedPassword))
                return false;

            decryptedData = PreferenceCrypto.decryptBackupFrom3rdParty(activity, hashedPassword);
            result = true;
        } catch (ServerException e) {
            e.printStackTrace();
            // checkError may act on the server error itself and returns either a message or null;
            // null falls back to the relogin string.
            errorMessage = MAuthUtil.checkError(e, activity, handler);
            if (errorMessage == null)
                errorMessage = activity.getString(R.string.disconnect_relogin);

            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();

            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.v(TAG, "DecryptBackuptTask-onPostExecute()");
        super.onPostExecute(result);

        try {
            progressDialog.dismiss();
            if (result) {
                // A successful call can still give empty data, so this case is reported as no
                // backup data and sends the user back to settings.
                if (TextUtils.isEmpty(decryptedData)) {
                    MAuthUtil.centerToast(activity, R.string.backup_data_none);
                    activity.showSettingDialog();
                } else {
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean("useFingerPrint", backupInfo.getBoolean("useFingerPrint"));
                    // Both puts share one editor, so this single apply() commits useFingerPrint
                    // and mauth_unlock_key together; if either key is missing from backupInfo, the
                    // get throws before apply and nothing is written.
                    editor.putInt("mauth_unlock_key", backupInfo.getInt("unlock")).apply();

                    // The same hashedPassword goes on to KeyGenerateTask with the restored
                    // entries; decrypted text that is not a JSON array throws here and reaches the
                    // catch.
                    new KeyGenerateTask(handler , new JSONArray(decryptedData),  hashedPassword).execute();
                }
            } else {
                MAuthUtil.centerToast(activity, activity.getString(R.string.backup_refair_fail) + "(" + errorMessage + ")");
                activity.showSettingDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();

            MAuthUtil.centerToast(activity, e.getMessage());
            activity.finish();
        }
    }
}
