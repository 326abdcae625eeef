/*
 * Takes a server response that carries a newly received site credential, decrypts it, merges it
 * into the locally encrypted password list, and then decides on the UI thread whether to confirm,
 * prompt for backup or report an error. The "data" field holds an AES ciphertext and an
 * RSA-encrypted AES key separated by a comma. doInBackground sets errorMessage, subscribeRequired,
 * secureInfos and passwordCount, and onPostExecute reads them to choose its branch. When
 * secureInfos is non-null, the merged list was not saved here; the dialogs and request methods
 * pass it, with hashedPassword, on to BackupTask or to the backup and authorization activities.
 */
package com.bradezo.mypassword.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthAuthorizeActivity;
import com.bradezo.mypassword.activity.MAuthBackupSettingActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPaymentActivity;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.crypto.AesHelper;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.MainHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDataTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = GetDataTask.class.getSimpleName();

    private ApiResponse response = null;
    /**
     * Non-null only when doInBackground deferred saving to the backup flow; the dialog buttons and
     * request methods all rely on it.
     */
    private JSONArray secureInfos = null;
    /**
     * Null when no pin was given; doInBackground then fills it from the fingerprint-encrypted pin,
     * and later steps use it as the list's encryption password.
     */
    private String hashedPassword = null;
    private String errorMessage = null;
    private boolean subscribeRequired = false;
    private int passwordCount = 0;

    private MainHandler fragment = null;
    private MAuthMainActivity activity = null;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    /**
     * passwd may be null. The fragment must belong to an MAuthMainActivity, or the cast throws.
     */
    public GetDataTask(MainHandler fragment, ApiResponse response, String passwd){
        Log.v(TAG, "GetDataTask()");

        this.fragment = fragment;
        activity = (MAuthMainActivity)fragment.getActivity();
        this.response = response;
        hashedPassword = passwd;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "GetDataTask-onPreExecute()");

        super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(String... parms) {
        Log.v(TAG, "GetDataTask-doInBackground()");

        try {
            String responseData = response.getData("data");
            // With fewer than two comma-separated parts the next line throws
            // ArrayIndexOutOfBoundsException, which the generic catch turns into that exception's
            // message.
            String[] responseDatas = responseData.split("[,]");
            String encData = responseDatas[0];
            String encKey = responseDatas[1];
            String aesKey = RsaCrypto.rsaDecrypt(encKey, "");
            // The IV comes from generateAESIv rather than from the response, so it must match the
            // one the sender used.
            String decData = AesHelper.aesDecrypt(encData, AesHelper.generateAESIv(), aesKey);

            JSONObject site = new JSONObject(decData);
            String url = response.getData("hostname");
            // The stored url is always the response hostname, and "created" is the current time,
            // so a replaced duplicate also gets a fresh timestamp for sortArrayCreated.
            site.put("url", url);
            site.put("created", System.currentTimeMillis());

            if(hashedPassword == null) {
                String encryptedDerivedPin = preferences.getString("encryptedFingerPrintDerivedPin", "");

                if(!TextUtils.isEmpty(encryptedDerivedPin))
                    hashedPassword = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedDerivedPin);
                else {
                    errorMessage = "can not found fingerprint encrypted pin";
                    // The activity is finished here as well; onPostExecute will still toast the
                    // message and call finish again.
                    activity.finish();
                    return false;
                }
            }
            // Publishing the pin to SessionManager lets later tasks such as GetInfoTask reuse it
            // without asking again.
            SessionManager.setOnetimePassword(hashedPassword);

            // 무료유저는 10개까지만 넣을 수 있음.
            JSONArray passwordInfos = PreferenceCrypto.decryptPreferenceInfo(activity, hashedPassword);
            boolean subscribe = preferences.getBoolean("subscribe", false);

            // The limit is checked before duplicate detection. With 9 stored entries the add goes
            // ahead and makes 10; with 10 stored, 10 > 9 refuses even an update of an existing
            // url.
            if (!subscribe && passwordInfos.length() > 9) {
                subscribeRequired = true;
                return false;
            }

            boolean isDuplicated = false;
            // Urls match case-insensitively, and only the first match is replaced, in place; the
            // sort that follows fixes the final order.
            for(int i = 0 ; i < passwordInfos.length() ; i++) {
                JSONObject secureInfo = passwordInfos.getJSONObject(i);
                if (secureInfo.optString("url").equalsIgnoreCase(site.getString("url"))) {
                    passwordInfos.put(i, site);
                    isDuplicated = true;
                    break;
                }
            }
            if (!isDuplicated)
                passwordInfos.put(site);

            passwordInfos = MAuthUtil.sortArrayCreated(activity, passwordInfos.toString());

            // 5개 단위가 되거나, 백업 저장소를 쓰는 구독자면 여기서 저장하지 않고 백업 흐름으로 넘긴다.
            if (passwordInfos.length() % 5 == 0
                    || (subscribe && preferences.contains("backupStore"))) {
                // For example, with a count of 5, 10 or 15 after the merge, or for a subscriber
                // who has a backupStore key, the list is not encrypted back here; it waits in
                // secureInfos for the backup flow in onPostExecute.
                secureInfos  = passwordInfos;
            } else
                PreferenceCrypto.encryptPreferenceInfo(activity, passwordInfos, hashedPassword);

            // Counted from the merged list, whether it was saved here or deferred.
            passwordCount = passwordInfos.length();

        } catch(FingerprintException fe) {
            fe.printStackTrace();
            errorMessage = activity.getString(R.string.add_fingerprint_warning_msg);
            // Turning off useFingerPrint stops later runs from trying the fingerprint pin again;
            // onPostExecute then shows the warning and finishes.
            editor.putBoolean("useFingerPrint", false).apply();
            return false;
        } catch(JSONException je) {
            je.printStackTrace();
            errorMessage = "MSG_GET_DATA_SUCCESS JSON Parser error:" + je.getMessage();
            activity.finish();
            return false;
        } catch (AuthTimeoutException ae){
            ae.printStackTrace();
            errorMessage = activity.getString(R.string.timeout_authorize);
            return false;
        } catch (ServerException ce){
            ce.printStackTrace();
            // checkError may return null, in which case the generic re-login message is used.
            errorMessage = MAuthUtil.checkError(ce, activity, fragment);
            if(errorMessage == null)
                errorMessage = activity.getString(R.string.disconnect_relogin);

            return false;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            // Only this exact message, compared case-insensitively, is swapped for a localized
            // one; any other message is shown as it is.
            if("Failed to rsa decrypt".equalsIgnoreCase(errorMessage))
                errorMessage = activity.getString(R.string.get_password_fail);

            return false;
        }
        return true;
    }


    /**
     * Shown when a free user hits the entry limit; nothing was saved, and only the subscribe
     * button leads anywhere, to the payment screen.
     */
    private void showSubscribeDialog() {
        Log.v(TAG, "GetDataTask-showSubRequestDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.need_subscribe_add_password_msg));
        builder.setPositiveButton(activity.getString(R.string.subscribe), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, MAuthPaymentActivity.class);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for a completed back press consumes it, so back does not close
                // the dialog; with touch-outside disabled, the user must press a button.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
            }
        });
        //noinspection deprecation
        alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.ic_payment));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();


    }

    /**
     * Both buttons start BackupTask with the deferred list and a false flag, so the list is handed
     * off whichever is chosen; subscribe also opens payment.
     */
    private void showBackupSubscribeDialog() {
        Log.v(TAG, "GetDataTask-showBackupSubRequestDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.need_subscribe_use_backup_msg));
        builder.setPositiveButton(activity.getString(R.string.subscribe), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                new BackupTask(BackupTask.BackupType.MAIN, fragment, false, secureInfos, hashedPassword).execute();
                Intent intent = new Intent(activity, MAuthPaymentActivity.class);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new BackupTask(BackupTask.BackupType.MAIN, fragment, false, secureInfos, hashedPassword).execute();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
            }
        });
        //noinspection deprecation
        alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.ic_payment));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    /**
     * Shown to a subscriber with no known backup store. Both buttons start the same BackupTask;
     * the positive one also passes the list and password as extras to the backup settings
     * activity.
     */
    private void showBackupRequestDialog() {
        Log.v(TAG, "GetDataTask-showRequestBackupDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.backup_info_msg));
        builder.setPositiveButton(activity.getString(R.string.set_backup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                new BackupTask(BackupTask.BackupType.MAIN, fragment, false, secureInfos, hashedPassword).execute();
                Intent intent = new Intent(activity, MAuthBackupSettingActivity.class);
                intent.putExtra("secureInfos", secureInfos.toString());
                intent.putExtra("hashedPassword", hashedPassword);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new BackupTask(BackupTask.BackupType.MAIN, fragment, false, secureInfos, hashedPassword).execute();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
            }
        });
        //noinspection deprecation
        alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.cloud));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Without a saved access token, the authorize activity is started with request code 36 and
     * carries the list, store name and password, leaving the backup to whatever handles that
     * result. With a token, the store is recorded and BackupTask runs with a true flag.
     */
    private void requestGoogleDriveBackup() {
        Log.v(TAG, "GetDataTask-googleDriveBackupRequest()");

        if(TextUtils.isEmpty(preferences.getString("MAuth_Google_Drive_AccessToken", ""))) {
            Intent authIntent = new Intent(activity, MAuthAuthorizeActivity.class);
            authIntent.putExtra("secureInfos", secureInfos.toString());
            authIntent.putExtra("backupStore", "MAuth_GoogleDrive");
            authIntent.putExtra("hashedPassword", hashedPassword);
            activity.startActivityForResult(authIntent, 36);
        }
        else {
            editor.putString("backupStore", "MAuth_GoogleDrive").apply();
            new BackupTask(BackupTask.BackupType.MAIN, fragment, true, secureInfos, hashedPassword).execute();
        }
    }

    /**
     * Same flow as requestGoogleDriveBackup, with the DropBox token key and store name.
     */
    private void requestDropBoxBackup() {
        Log.v(TAG, "GetDataTask-dropBoxBackupRequest()");

        if(TextUtils.isEmpty(preferences.getString("MAuth_Dropbox_AccessToken", ""))) {
            Intent authIntent = new Intent(activity, MAuthAuthorizeActivity.class);
            authIntent.putExtra("secureInfos", secureInfos.toString());
            authIntent.putExtra("backupStore", "MAuth_DropBox");
            authIntent.putExtra("hashedPassword", hashedPassword);
            activity.startActivityForResult(authIntent, 36);
        }
        else {
            editor.putString("backupStore", "MAuth_DropBox").apply();
            new BackupTask(BackupTask.BackupType.MAIN, fragment, true, secureInfos, hashedPassword).execute();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.v(TAG, "GetDataTask-onPostExecute()");

        super.onPostExecute(result);
        if (result) {
            MAuthUtil.centerToastShort(activity, activity.getString(R.string.site_add_msg));

            // The main screen is refreshed first, then the new count is stored and shown.
            activity.refreshBarCodeView();
            activity.mainActivityOnResume();

            editor.putInt("count", passwordCount).apply();
            ((TextView) activity.findViewById(R.id.passwrod_count)).setText(String.valueOf(passwordCount) +
                    activity.getString(R.string.ea));


            // Only the deferred case goes on to backup. A subscriber whose last store is DropBox
            // or GoogleDrive, compared case-insensitively, goes straight to that store; any other
            // subscriber sees the setup dialog, and a free user sees the subscribe prompt.
            if(secureInfos != null) {
                if (preferences.getBoolean("subscribe", false)) {
                    String lastStore = preferences.getString("backupStore", "");
                    if (lastStore.equalsIgnoreCase("MAuth_DropBox"))
                        requestDropBoxBackup();
                    else if (lastStore.equalsIgnoreCase("MAuth_GoogleDrive"))
                        requestGoogleDriveBackup();
                    else
                        showBackupRequestDialog();
                }
                else
                    showBackupSubscribeDialog();
            }
        }
        else if (subscribeRequired) {
            // The limit case keeps the activity open so the dialog can be shown over it.
            showSubscribeDialog();
        }
        else {
            // Every other failure finishes the activity, with a toast only when there is a
            // message.
            if (!TextUtils.isEmpty(errorMessage))
                MAuthUtil.centerToast(activity, errorMessage);
            activity.finish();
        }
    }


}
