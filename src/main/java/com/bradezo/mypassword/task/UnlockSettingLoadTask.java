/*
 * Prepares a change of unlock method on the unlock settings screen. It gets the PIN, either as
 * passed in or by RSA-decrypting the fingerprint-protected copy, and decrypts the stored records
 * with it. For subscribers with both backup keys it also decrypts the backup text into a JSON
 * array. A progress dialog is shown from onPreExecute until showResult. On success showResult
 * checks for unsupported stored data, then branches on the chosen radio button id. The PIN and
 * pattern screens receive the decrypted data as JSON string extras, and the fingerprint choice
 * starts KeyGenerateTask. Failure shows a toast and finishes the activity.
 */
package com.bradezo.mypassword.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.activity.MAuthUnlockSettingActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.handler.UnlockHelper;

import org.json.JSONArray;
import org.json.JSONException;

//키 생성 하기 위한 설정 값을 불러오는 task
public class UnlockSettingLoadTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Holds a radio button resource id, which showResult compares with the three unlock options.
     */
    private int unlockMethod = 0;
    private ProgressDialog progressDialog = null;
    private JSONArray secureInfos = null;
    /**
     * Stays null unless the user subscribes, both backup keys exist and the decrypted backup text
     * is not empty.
     */
    private JSONArray backupInfos = null;
    private MAuthUnlockSettingActivity activity = null;
    private UnlockHelper fragment = null;
    private String pin = null;
    private String errorMessage = null;

    public UnlockSettingLoadTask(final UnlockHelper fragment, final int unlockMethod, final String pin) {
        super();
        this.fragment = fragment;
        this.activity = (MAuthUnlockSettingActivity) this.fragment.getActivity();
        // The dialog is built with the activity as its context so onPreExecute can show it right
        // away.
        this.progressDialog = new ProgressDialog(this.activity);
        this.unlockMethod = unlockMethod;
        this.pin = pin;
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(this.activity.getString(R.string.reading_data_saved));
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return loadSecureInfos(params);
    }

    @Override
    protected void onPostExecute(Boolean ret) {
        showResult(ret);
    }

    protected Boolean loadSecureInfos(String... params) {
        boolean ret;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
            // Only null selects the fingerprint path here; an empty PIN goes to decryption
            // unchanged.
            if (this.pin == null) {
                String encryptedFingerPrintDerivedPin =
                        sp.getString("encryptedFingerPrintDerivedPin", "");
                if (TextUtils.isEmpty(encryptedFingerPrintDerivedPin)) {
                    errorMessage = "can not found fingerprint encrypted pin";
                    return false;
                }
                this.pin =
                        RsaCrypto.rsaDecryptForFingerPrintPin(encryptedFingerPrintDerivedPin);
            }

            this.secureInfos = PreferenceCrypto.decryptPreferenceInfo(this.activity, this.pin);

            // 구독 중이고 백업 정보가 있을 때만 백업된 정보를 불러온다.
            if (sp.getBoolean("subscribe", false) && sp.contains("backupStore") && sp.contains("backupInfo")) {
                String backupInfo = PreferenceCrypto.decryptBackupFrom3rdParty(this.activity, this.pin);

                if (!backupInfo.isEmpty()) {
                    this.backupInfos = new JSONArray(backupInfo);
                }
            }
            ret = true;
        } catch (FingerprintException e) {
            e.printStackTrace();
            this.errorMessage = this.activity.getString(R.string.add_fingerprint_warning_msg);
            // A fingerprint failure also turns off "useFingerPrint" so that unlock method is no
            // longer used.
            PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean("useFingerPrint", false).apply();
            ret = false;
        } catch (JSONException e) {
            e.printStackTrace();
            this.errorMessage = "can not found fingerprint encrypted pin";
            ret = false;
        } catch (AuthTimeoutException e) {
            this.errorMessage = this.activity.getString(R.string.timeout_authorize);
            ret = false;
        } catch (ServerException e) {
            e.printStackTrace();
            this.errorMessage = MAuthUtil.checkError(e, this.activity, this.fragment);
            if (this.errorMessage == null) {
                this.errorMessage = this.activity.getString(R.string.disconnect_relogin);
            }
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            this.errorMessage = e.getMessage();
            if( "Failed to rsa decrypt".equalsIgnoreCase(this.errorMessage) ) {
                this.errorMessage = this.activity.getString(R.string.get_password_fail);
            }
            ret = false;
        }
        return ret;
    }

    protected void showResult(Boolean result) {
        if (!result) {
            MAuthUtil.centerToast(this.activity, this.errorMessage);
            // The dialog is dismissed before finish so it does not outlive the activity.
            this.progressDialog.dismiss();
            this.activity.finish();
        } else {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
            String secureInfosString = sp.getString("secureInfos", "");
            String encryptedKey = sp.getString("encryptedKey", "");
            // Stored secureInfos without an encryptedKey stop the flow with the
            // unlock_stored_password notice instead of opening any unlock screen.
            if (!secureInfosString.isEmpty() && encryptedKey.isEmpty()) {
                MAuthUtil.centerToast(this.activity, R.string.unlock_stored_password);
                this.progressDialog.dismiss();
                this.activity.finish();
            } else {
                // An id matching no case opens nothing, but the dialog below is still dismissed.
                switch (unlockMethod) {
                    case R.id.passcode_radio_button:
                        Intent pinIntent = new Intent(this.activity, MAuthPinActivity.class);
                        // The requestCode extra matches the code given to startActivityForResult,
                        // 1 for the PIN screen and 2 for the pattern screen.
                        pinIntent.putExtra("requestCode", 1);
                        if (this.secureInfos != null) {
                            pinIntent.putExtra("secureInfos", this.secureInfos.toString());
                        }
                        if (this.backupInfos != null) {
                            pinIntent.putExtra("backupSecureInfos", this.backupInfos.toString());
                        }
                        this.activity.startActivityForResult(pinIntent, 1);
                        break;
                    case R.id.fingerprint_radio_button:
                        // The fingerprint choice chains straight into KeyGenerateTask with the
                        // resolved PIN, so no PIN prompt is needed. This dialog closes right after
                        // while that task runs.
                        new KeyGenerateTask(this.fragment, this.unlockMethod, this.pin).execute();
                        break;
                    case R.id.pattern_radio_button:
                        Intent patternIntent = new Intent(this.activity, MAuthPatternActivity.class);
                        patternIntent.putExtra("requestCode", 2);
                        if (this.secureInfos != null) {
                            patternIntent.putExtra("secureInfos", this.secureInfos.toString());
                        }
                        if (this.backupInfos != null) {
                            patternIntent.putExtra("backupSecureInfos", this.backupInfos.toString());
                        }
                        this.activity.startActivityForResult(patternIntent, 2);
                        break;
                }
                this.progressDialog.dismiss();
                super.onPostExecute(result);
            }
        }
    }
}
