/*
 * Handles the main screen's messages: results of a login request, backup info that opens the
 * authorize screen, failures shown with the server's code and message, a rerun of the QR code
 * task, and unlock requests. An unlock request uses the configured lock. For fingerprint, a
 * dialog's outcome is fed straight into the activity's onActivityResult with request code 5;
 * otherwise the PIN or pattern screen is started for a result with the login response attached.
 * Any exception thrown while handling a message is shown as a toast and closes the screen.
 */
package com.bradezo.mypassword.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthAuthorizeActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.FingerprintModule;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.task.QrCodeTask;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class MainHandler extends BaseHandler {
    private static final String TAG = MainHandler.class.getSimpleName();

    /**
     * Kept so that a later rerun can cancel a task that is still running before starting a new
     * one.
     */
    private QrCodeTask qrCodeTask = null;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    public MainHandler(MAuthMainActivity activity) {
        super(activity);
        Log.v(TAG, "MainHandler()");

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
    }

    /**
     * Builds and shows the fingerprint prompt, makes sure a cipher-backed crypto object is cached,
     * then starts listening with the given callback. The dialog is returned even when an error has
     * dismissed it.
     */
    private AlertDialog showFingerPrintDialog(AuthenticationListener cb) {
        Log.v(TAG, "MainHandler-showFingerPrintDialog()");

        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        try {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.fingerprint_popup_view, null);
            Button button = (Button) popupView.findViewById(R.id.view_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel stops listening and reports to the activity as request 5 with result
                    // code 8 and no data; the success path uses the same request code with result
                    // 11.
                    dialog.dismiss();
                    Reprint.cancelAuthentication();
                    ((MAuthMainActivity)activity).onActivityResult(5, 8, null);
                }
            });

            dialog.setView(popupView);
            // Together with the back-key listener below, this leaves the cancel button or the
            // callback as the ways to close the prompt.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Only a completed back-key release is consumed; other keys return false and
                    // keep their default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                            !event.isCanceled()) {
                        // BACK 키를 막는다.
                        return true;
                    }
                    return false;
                }
            });

            // The crypto object is built once, from an RSA cipher in decrypt mode, and cached in
            // the FingerprintModule singleton for later prompts.
            if (FingerprintModule.getInstance().getCryptoObject() == null) {
                FingerprintManagerCompat.CryptoObject cryptoObject =
                        new FingerprintManagerCompat.CryptoObject(RsaCrypto.initCipherForFingerPrint(Cipher.DECRYPT_MODE));
                FingerprintModule.getInstance().setCryptoObject(cryptoObject);
            }
            Reprint.authenticate(cb);
        } catch (KeyPermanentlyInvalidatedException e) {
            // Android's keystore throws this when the key can no longer be used, for example after
            // fingerprint enrollment changes. The cached crypto object is cleared so the next
            // prompt builds a new one, and the warning is shown on the UI thread.
            e.printStackTrace();

            dialog.dismiss();
            FingerprintModule.getInstance().setCryptoObject(null);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MAuthUtil.showAddFingerPrintWarningDialog(activity, true);
                }
            });
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();

            dialog.dismiss();
            MAuthUtil.centerToast(activity, "MainHandler-showFingerPrintDialog():" + e.getMessage());
        }

        return dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(TAG, "MainHandler-handleMessage()");

        super.handleMessage(msg);

        // Any exception in a case, such as a missing backupStore key or an unexpected msg.obj
        // type, lands in the catch below, which shows a toast and finishes the activity.
        try {
            switch (msg.what) {
                // 로그인 요청 성공했을때
                case 16:
                    MAuthUtil.centerToastShort(activity, activity.getString(R.string.request_login_complete));
                    String currentTime = MAuthUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss");
                    // Saves the time of this successful request under the login key before the
                    // barcode view is refreshed.
                    editor.putString("login", currentTime).apply();
                    ((MAuthMainActivity) activity).refreshBarCodeView();
                    break;

                // 백업 정보 응답 처리
                case 32:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    String backupStore = jsonObject.getString("backupStore");
                    Intent intent = new Intent(activity, MAuthAuthorizeActivity.class);
                    intent.putExtra("backupStore", backupStore);
                    intent.putExtra("backupInfoJson", jsonObject.toString());
                    // Passes both the backupStore value and the whole JSON; the result returns
                    // with request code 36.
                    activity.startActivityForResult(intent, 36);
                    break;

                case 15:
                case 19:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;

                    String message = apiResponse.getData("message");
                    String code = apiResponse.getData("code");

                    MAuthUtil.centerToast(activity, activity.getString(R.string.get_data_fail_msg, code, message));
                    break;

                case 13:
                case 17:
                    apiResponse = (ApiResponse) msg.obj;

                    message = apiResponse.getData("message");
                    code = apiResponse.getData("code");

                    MAuthUtil.centerToast(activity, activity.getString(R.string.login_request_fail_msg2, code, message));
                    break;

                case 14:
                    apiResponse = (ApiResponse) msg.obj;

                    message = apiResponse.getData("message");
                    code = apiResponse.getData("code");

                    MAuthUtil.centerToast(activity, activity.getString(R.string.login_request_fail_msg, code, message));

                    // Unlike the other failure cases, this one also recreates the activity.
                    activity.recreate();
                    break;

                // 설정된 잠금 방식으로 인증 요청
                case 8:
                case 11:
                    final ApiResponse loginResponse = (ApiResponse) msg.obj;
                    // PIN is checked before pattern here, the reverse of the other handlers, so
                    // when both report true the PIN screen opens.
                    if (MAuthUtil.isFingerPrintAuth(activity)) {
                        AuthenticationListener callback = new AuthenticationListener() {
                            @Override
                            public void onFailure(AuthenticationFailureReason errorCode, boolean fatal, CharSequence errorMessage, int moduleTag,
                                                  int vendorCode) {
                                // A finger not recognised is not fatal: the sensor keeps
                                // listening and the prompt stays for another try.
                                if (!fatal) {
                                    MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
                                    return;
                                }
                                // dialog is the field assigned from showFingerPrintDialog below.
                                // A fatal failure dismisses it and recreates the activity.
                                dialog.dismiss();
                                MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
                                activity.recreate();
                            }
                            @Override
                            public void onSuccess(int moduleTag) {
                                // Success is reported as if it came from a lock screen: request
                                // code 5 and result code 11, with extraFingerPrint 0 and the login
                                // response as JSON text.
                                dialog.dismiss();
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("extraFingerPrint", 0);
                                resultIntent.putExtra("jsonResponse", loginResponse.jsonToString());
                                ((MAuthMainActivity) activity).onActivityResult(5, 11, resultIntent);
                            }
                        };
                        dialog = showFingerPrintDialog(callback);
                    } else if (MAuthUtil.isPinAuth(activity)) {
                        Intent pinIntent = new Intent(activity, MAuthPinActivity.class);
                        pinIntent.putExtra("jsonResponse", loginResponse.jsonToString());
                        // Request code 3 is used for PIN and 4 for pattern; each screen receives
                        // the login response as jsonResponse.
                        activity.startActivityForResult(pinIntent, 3);
                    } else if (MAuthUtil.isPatternAuth(activity)) {
                        Intent patternIntent = new Intent(activity, MAuthPatternActivity.class);
                        patternIntent.putExtra("jsonResponse", loginResponse.jsonToString());
                        activity.startActivityForResult(patternIntent, 4);
                    } else {
                        MAuthUtil.centerToast(activity, R.string.unknown_unlock_state_msg);
                        // With no known lock type the user is told and the screen closes.
                        activity.finish();
                    }
                    break;

                case 34:
                    activity.startActivity(new Intent(activity, MAuthLoginActivity.class));
                    activity.finish();
                    break;

                // 저장된 QR 코드와 hostname으로 작업을 다시 실행
                case 9:
                    apiResponse = (ApiResponse) msg.obj;

                    // A task that has not finished is cancelled, with interruption allowed, before
                    // a new one replaces it.
                    if (qrCodeTask != null && qrCodeTask.getStatus() != AsyncTask.Status.FINISHED) {
                        qrCodeTask.cancel(true);
                        qrCodeTask = null;
                    }

                    qrCodeTask = new QrCodeTask(this);
                    // Runs with the saved QRCode preference, or an empty string if none is saved,
                    // and the hostname from the response.
                    qrCodeTask.execute(preferences.getString("QRCode", ""), apiResponse.getData("hostname"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            MAuthUtil.centerToast(activity, "MainHandler-handleMessage():" + e.getMessage());
            activity.finish();
        }
    }
}
