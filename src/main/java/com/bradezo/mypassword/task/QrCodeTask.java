/*
 * Polls the server once a second for the state of a QR login session, then reports the outcome to
 * the main handler. execute() takes the QR code and a host name. doInBackground loops on checkQR,
 * fetches the data once the status is DATA_READY and posts message 11 with the host name added, or
 * posts 19 or 15 for server errors. A server code of 1403 triggers a signed phone login; its
 * success ends the task with a relogin toast and activity recreation. Cancelling the spinner
 * interrupts the polling and recreates the activity.
 */
package com.bradezo.mypassword.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class QrCodeTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = QrCodeTask.class.getSimpleName();
    
    private ProgressDialog progressDialog = null;
    private MainHandler handler = null;
    private MAuthMainActivity activity = null;
    private String errorMessage = null;
    
    public QrCodeTask(MainHandler handler) {
        Log.v(TAG, "CheckQRTask()");
        
        this.handler = handler;
        activity = (MAuthMainActivity) this.handler.getActivity();

        progressDialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "CheckQRTask-onPreExecute()");
        
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getString(R.string.confirm_button_push));
        progressDialog.setCanceledOnTouchOutside(false);
        // AsyncTask does not call onPostExecute for a cancelled task, so recreation happens here;
        // cancel(true) interrupts the sleeping poll thread.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
                activity.recreate();
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.v(TAG, "CheckQRTask-doInBackground()");
        
        boolean result = true;
        
        // params[0] is the QR code being polled, and params[1] is the host name added to a
        // successful data response.
        String qrc = params[0]; 
        ApiResponse response = null;
        ApiClient api = ApiClient.getInstance();


        try {
            while (true) {
                // The one-second sleep paces the polling and is where a cancel interrupts the
                // loop.
                Thread.sleep(1000);
                String status = "";
                Message msg = null;
                response = api.checkQR(qrc);
                String code = response.getData("code");
                // Only CREATED and PHONE_READ keep polling; every other outcome posts one message
                // and leaves the loop.
                if (code.equalsIgnoreCase("0")) {
                    status = response.getData("status");
                    if (status.equalsIgnoreCase("CREATED") || status.equalsIgnoreCase("PHONE_READ")) {
                        // 아직
                        continue;
                    } else if (status.equalsIgnoreCase("DATA_READY")) {
                        // 데이터를 가져와야 하는 상태.
                        response = api.getData(qrc);

                        String getDataCode = response.getData("code");
                        if (getDataCode.equalsIgnoreCase("0")) {
                            // 성공
                            response.setData("hostname", params[1]);
                            // The host name is attached only on this success path, before message
                            // 11 is posted.
                            msg = handler.obtainMessage(11, response);
                        } else {
                            // 서버에서 리턴한 에러 발생.
                            msg = handler.obtainMessage(19, response);
                        }
                    } else {
                        // 서버에서 리턴한 에러 발생.
                        msg = handler.obtainMessage(15, response);
                    }
                } else if (code.equalsIgnoreCase("1403")) {
					// Re-login uses the phone number saved as MAuth_Phone: the first login returns
					// a nonce, which is signed with the RSA key and sent back in the second call.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					String phone = preferences.getString("MAuth_Phone","");

					ApiResponse loginResponse = api.login(phone);
                    String response_code = loginResponse.getData("code");
                    if (response_code.equalsIgnoreCase("0")) {
                        String nonce = loginResponse.getData("nonce");
                        String signature = RsaCrypto.rsaSign(nonce);

                        loginResponse = api.login(phone, signature);
                        String login_code = loginResponse.getData("code");
                        if (login_code.equalsIgnoreCase("0")) {
                            // A successful re-login ends the task without posting a message;
                            // onPostExecute then shows the relogin toast and recreates the
                            // activity.
                            result = false;
                            errorMessage = activity.getString(R.string.disconnect_relogin);
                            break;
                        } else {
                            // 서버에서 리턴한 에러 발생.
                            msg = handler.obtainMessage(15, loginResponse);
                        }
                    } else {
                        // 서버에서 리턴한 에러 발생.
                        msg = handler.obtainMessage(15, loginResponse);
                    }
                } else {
                    // 서버에서 리턴한 에러 발생.
                    msg = handler.obtainMessage(15, response);
                }

                handler.sendMessage(msg);
                break;
            }
        } catch (InterruptedException e) {
            // The interruption comes from cancel(true) in the dialog's cancel listener; for a
            // cancelled task AsyncTask calls onCancelled instead of onPostExecute.
            errorMessage = e.getMessage();
            e.printStackTrace();

            result = false;
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.v(TAG, "CheckQRTask-onPostExecute()");
        
        progressDialog.dismiss();
        super.onPostExecute(result);

        // Successful runs leave the outcome to the posted handler message; only failures toast and
        // recreate the activity.
        if (!result) {
            if (errorMessage != null)
                MAuthUtil.centerToast(activity, errorMessage);

            activity.recreate();
        }
    }
}
