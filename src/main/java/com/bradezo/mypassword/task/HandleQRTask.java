/*
 * Sends scanned QR text to the server on a background thread and routes the reply to MainHandler
 * as a message whose what-value depends on the reply's "code" and, on success, its "usage" field.
 * The ApiResponse itself travels as the message object, so the handler reads the details from it.
 * When the server answers "1403", the task logs in again with the phone number stored in default
 * preferences, signing the returned nonce with RsaCrypto. A successful re-login posts no message
 * and returns false, so onPostExecute shows a toast and recreates the activity.
 */
package com.bradezo.mypassword.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.handler.MainHandler;

public class HandleQRTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = HandleQRTask.class.getSimpleName();

    private MainHandler mainHandler = null;
    private MAuthMainActivity activity = null;
    private String errorMessage = null;

    public HandleQRTask(MainHandler mainHandler) {
        Log.v(TAG, "HandleQRTask()");
        this.mainHandler = mainHandler;
        // The cast requires the handler's activity to be MAuthMainActivity; any other activity
        // throws ClassCastException here.
        this.activity = (MAuthMainActivity) this.mainHandler.getActivity();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.v(TAG, "HandleQRTask-doInBackground()");
        String qrData = params[0];

        ApiClient apiClient = ApiClient.getInstance();
        final ApiResponse handleQRRes = apiClient.handleQR(qrData);
        final String code = handleQRRes.getData("code");

        Message msg;

        // Codes are compared as strings, ignoring case; any code not matched below falls through
        // to message 14.
        if (code.equalsIgnoreCase("0")) {
            final String usage = handleQRRes.getData("usage");
            // Within a success reply, usage READ and SAVE each get their own message, and any
            // other usage value goes to message 12.
            if (usage.equalsIgnoreCase("READ")) {
                msg = mainHandler.obtainMessage(8, handleQRRes);
            } else if (usage.equalsIgnoreCase("SAVE")) {
                msg = mainHandler.obtainMessage(9, handleQRRes);
            } else {
                msg = mainHandler.obtainMessage(12, handleQRRes);
            }
        } else if (code.equalsIgnoreCase("1601")) {
            msg = mainHandler.obtainMessage(14, handleQRRes);
        } else if (code.equalsIgnoreCase("1602")) {
            msg = mainHandler.obtainMessage(13, handleQRRes);
        } else if (code.equalsIgnoreCase("1403")) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
            // An empty phone string is sent when none was saved, since that is the default given
            // here.
            String phone = pref.getString("MAuth_Phone", "");
            // The login has two steps: the first call returns a nonce, which is signed and sent
            // back with the phone in the second call.
            ApiResponse loginRes = apiClient.login(phone);
            final String loginCode = loginRes.getData("code");
            if (loginCode.equalsIgnoreCase("0")) {
                final String nonce = loginRes.getData("nonce");
                String sign = RsaCrypto.rsaSign(nonce);
                ApiResponse reLoginRes = apiClient.login(phone, sign);

                final String reLoginCode = reLoginRes.getData("code");
                if (reLoginCode.equalsIgnoreCase("0")) {
                    //re-login succeed.
                    errorMessage = this.activity.getString(R.string.disconnect_relogin);
                    // Returning false skips sendMessage; onPostExecute then toasts
                    // disconnect_relogin and recreates the activity.
                    return false;
                }
                //otherwise, go to failure
                msg = mainHandler.obtainMessage(14, handleQRRes);
            } else {
                //otherwise, go to failure
                msg = mainHandler.obtainMessage(14, handleQRRes);
            }
        } else {
            msg = mainHandler.obtainMessage(14, handleQRRes);
        }
        mainHandler.sendMessage(msg);
        // True means a message was posted, so onPostExecute does nothing more.
        return true;
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "HandleQRTask-onPreExecute()");
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        Log.v(TAG, "HandleQRTask-onPostExecute()");
        super.onPostExecute(isSuccess);
        if (!isSuccess) {
            if( this.errorMessage != null )
                MAuthUtil.centerToast(this.activity, this.errorMessage);
            this.activity.recreate();
        }
    }
}
