/*
 * Finds the stored credential for one url and hands it to a WebViewHandler as message 30. When
 * authentication has timed out, it instead posts message 29 with a fingerprint listener, and that
 * listener re-runs the lookup once it succeeds. The pin comes from the constructor or from
 * SessionManager, and the session value wins in onPreExecute. A free user cannot open entries
 * after the tenth in sorted order; that error leaves the activity open, while the other errors
 * finish it.
 */
package com.bradezo.mypassword.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthWebViewActivity;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.WebViewHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInfoTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = GetInfoTask.class.getSimpleName();

    private MAuthWebViewActivity activity = null;
    private String url = null;
    private String oneTimePassword = null;
    private String errorMessage = null;
    /**
     * Cleared only for the subscription lock, so the user stays on the page after the toast.
     */
    private boolean finishOnError = true;

    private WebViewHandler fragment = null;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    public GetInfoTask(WebViewHandler fragment, String url){
        Log.v(TAG, "GetInfoTask() 1");

        this.fragment = fragment;
        activity = (MAuthWebViewActivity)this.fragment.getActivity();
        this.url = url;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
    }

    /**
     * The pin given here is used only when SessionManager holds no pin at onPreExecute time.
     */
    public GetInfoTask(WebViewHandler fragment, String url, String pin){
        Log.v(TAG, "GetInfoTask() 2");

        this.fragment = fragment;
        activity = (MAuthWebViewActivity)this.fragment.getActivity();
        this.url = url;
        this.oneTimePassword = pin;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "GetInfoTask-onPreExecute()");

        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so the session pin replaces any constructor
        // pin.
        if(SessionManager.getOnetimePassword() != null)
            oneTimePassword = SessionManager.getOnetimePassword();
    }

    @Override
    protected Boolean doInBackground(String... parms) {
        Log.v(TAG, "GetInfoTask-doInBackground()");

        try {
            JSONArray secureInfos = PreferenceCrypto.decryptPreferenceInfo(activity, oneTimePassword);
            secureInfos = MAuthUtil.sortArrayCreated(activity, secureInfos.toString());
            boolean subscribe = preferences.getBoolean("subscribe", false);
            // If no entry matches, nothing is sent and the task still returns true, so
            // onPostExecute shows nothing.
            for(int i = 0 ; i < secureInfos.length() ; i++) {
                JSONObject secureInfo = secureInfos.getJSONObject(i);
                if (secureInfo.optString("url").equalsIgnoreCase(url)) {
                    if(!subscribe) {
                        // The index is taken after sorting. For example, i = 10, the eleventh
                        // entry, is locked for a free user, while i = 0 to 9 are allowed.
                        if(i > 9) {
                            errorMessage = activity.getString(R.string.lock_password_need_subscribe);
                            finishOnError = false;
                            return false;
                        }
                    }

                    // Message 30 carries the matching JSON object to the handler, which processes
                    // it on its own thread; the break stops after the first match.
                    Message msg = fragment.obtainMessage(30, secureInfo);
                    fragment.sendMessage(msg);

                    break;
                }
            }

        } catch(FingerprintException fe) {
            fe.printStackTrace();
            errorMessage = activity.getString(R.string.add_fingerprint_warning_msg);
            editor.putBoolean("useFingerPrint", false).apply();
            return false;
        } catch(AuthTimeoutException te) {
            // Returning true below keeps onPostExecute silent; the listener is passed to the
            // handler as message 29, which is expected to show the prompt that getDialog later
            // returns.
            AuthenticationListener fingerPrintCallback = new AuthenticationListener() {
                @Override
                public void onFailure(AuthenticationFailureReason failureReason,
                                      boolean fatal, CharSequence errorMessage,
                                      int moduleTag, int errorCode) {
                    // A finger not recognised is not fatal: the prompt stays for another try.
                    if (!fatal) {
                        MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
                        return;
                    }
                    // A fatal failure closes the prompt and the whole activity.
                    fragment.getDialog().dismiss();
                    MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
                    activity.finish();
                }

                @Override
                public void onSuccess(int moduleTag) {
                    fragment.getDialog().dismiss();

                    String encryptedDerivedPin = preferences.getString("encryptedFingerPrintDerivedPin", "");
                    if(!TextUtils.isEmpty(encryptedDerivedPin)) {
                        // An empty pin is not stored in the session, but it is still passed to the
                        // new task; that task's onPreExecute prefers any existing session pin.
                        String pin = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedDerivedPin);
                        if(!TextUtils.isEmpty(pin))
                            SessionManager.setOnetimePassword(pin);

                        // A fresh task is needed because an AsyncTask can execute only once; the
                        // web view is reloaded alongside it.
                        GetInfoTask loadTask = new GetInfoTask(fragment, url, pin);
                        loadTask.execute();

                        activity.getWebView().reload();
                    }
                    else {
                        MAuthUtil.centerToast(activity, "[GetInfoTask]can not found fingerprint encrypted pin");
                        activity.finish();
                    }

                }
            };

            Message launchMsg = fragment.obtainMessage(29, fingerPrintCallback);
            fragment.sendMessage(launchMsg);
            return true;
        } catch (JSONException je) {
            je.printStackTrace();
            // JSON errors keep finishOnError true, so the activity closes after the toast.
            errorMessage = je.getMessage();
            return false;
        } catch (ServerException ce){
            ce.printStackTrace();
            errorMessage = MAuthUtil.checkError(ce, activity, fragment);
            if(errorMessage == null)
                errorMessage = activity.getString(R.string.disconnect_relogin);

            return false;
        }
        return true;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        Log.v(TAG, "GetInfoTask-onPostExecute()");

        super.onPostExecute(result);
        // Only failures act here, and the toast and finish require a message; a failure with a
        // null message does nothing.
        if (!result) {
            if(errorMessage != null) {
                MAuthUtil.centerToast(activity, errorMessage);
                if(finishOnError)
                    activity.finish();
            }
        }
    }

}
