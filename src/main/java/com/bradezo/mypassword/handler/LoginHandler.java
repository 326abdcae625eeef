/*
 * Handles the login screen's messages across two steps. After an auth code is sent, it shows the
 * code entry and counts down to the code's expiry. After device login succeeds, it saves the phone
 * id and any backup info and opens the main screen. Failures show the server's code and message.
 * The countdown runs on a java.util.Timer whose ticks are posted back onto this handler's thread,
 * and cancelTimer stops it and makes any queued ticks do nothing.
 */
package com.bradezo.mypassword.handler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.task.DeviceLoginTask;

import java.util.Timer;
import java.util.TimerTask;

public class LoginHandler extends BaseHandler {
    private static final String TAG = LoginHandler.class.getSimpleName();

    // Members
    private long minutes = 0;
    /**
     * minutes and seconds hold the time left; they are written by startTimer and by the posted
     * ticks, both on this handler's thread.
     */
    private long seconds = 0;
    private Timer timer = null;

    private SharedPreferences preferences = null;
    /**
     * One editor is reused for every write, and each put is followed by apply.
     */
    private SharedPreferences.Editor editor = null;

    public LoginHandler(MAuthLoginActivity activity)
    {
        super(activity);

        Log.v(TAG, "LoginHandler()");

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
    }

    private void startTimer(String expire) {
        Log.v(TAG, "LoginHandler-startTimer()");

        // 기존 타이머가 있으면 취소
        cancelTimer();
        // Milliseconds from now until the expire time. For example, 185000 gives minutes 3 and
        // seconds 5, so the first tick shows 03:05.
        long diff = (MAuthUtil.toDate(expire).getTime() - MAuthUtil.toLocalDate(MAuthUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss")).getTime());
        minutes = diff / (60 * 1000);
        seconds = (diff % (60 * 1000)) / 1000;

        // A daemon timer that fires first after one second and then every second; its thread does
        // not touch the views and only posts each tick to this handler.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks still queued after the timer is cancelled do nothing.
                        if (timer == null) {
                            return;
                        }

                        ((MAuthLoginActivity) activity).setTimerText(String.format("%02d:%02d", minutes, seconds--));

                        // Each tick shows the value and then decrements seconds, which reaches -1
                        // right after 00 is shown and rolls to 59 with one minute fewer. From
                        // 00:01, the next tick shows 00:00 and drops seconds and then minutes to
                        // -1, which ends the countdown on that same tick.
                        if (seconds == -1) {
                            seconds = 59;
                            minutes--;

                            if (minutes == -1) {
                                minutes = seconds = 0;
                                ((MAuthLoginActivity) activity).setTimerText(String.format("%02d:%02d", 0, 0));

                                // 타이머 종료
                                cancelTimer();
                                MAuthUtil.centerToast(activity,
                                        R.string.timeout_request_authcode);
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * 타이머 종료
     */
    public void cancelTimer() {
        Log.v(TAG, "LoginHandler-cancelTimer()");

        // Calling this with no timer running does nothing; nulling the field is what queued ticks
        // check to skip their work.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(TAG, "LoginHandler-handleMessage()");

        // The send button is re-enabled on every message, success or failure, before dispatch.
        activity.findViewById(R.id.send_button).setEnabled(true);
        super.handleMessage(msg);
        String message, code;

        switch (msg.what) {
            /**
             * 인증코드 전송에 성공했을때
             */
            case 0:
                ApiResponse apiResponse = (ApiResponse) msg.obj;
                // Restarts the countdown from the server's expire time; startTimer cancels any
                // earlier timer first.
                startTimer(apiResponse.getData("expire"));
                ((MAuthLoginActivity) activity).showAuthLayout();
                MAuthUtil.centerToast(activity, R.string.sended_authcode_message);
                break;

            case 1:
                apiResponse = (ApiResponse) msg.obj;

                message = apiResponse.getData("message");
                code = apiResponse.getData("code");

                MAuthUtil.centerToast(activity, activity.getString(R.string.confirm_name_phone_number, code, message));
                break;

            case 2:
                new DeviceLoginTask(this).execute();
                break;

            // Device 로그인 성공했을때
            case 6:
                apiResponse = (ApiResponse) msg.obj;

                String phoneId = apiResponse.getData("phoneId");
                String backupInfo = apiResponse.getData("backupInfo");

                editor.putString("MAuth_Phone_Id", phoneId).apply();

                Intent intent = new Intent(activity, MAuthMainActivity.class);
                // Backup info is passed to the main screen and saved only when it is non-empty, so
                // an earlier saved value is kept otherwise.
                if(!TextUtils.isEmpty(backupInfo)) {
                    intent.putExtra("backupInfo", backupInfo);
                    editor.putString("backupInfo", backupInfo).apply();
                }

                activity.startActivity(intent);
                activity.finish();
                break;

            case 3:
            case 4:
            case 5:
            case 39:
                apiResponse = (ApiResponse) msg.obj;

                message = apiResponse.getData("message");
                code = apiResponse.getData("code");

                MAuthUtil.centerToast(activity, activity.getString(R.string.login_fail_msg2, code, message));
                break;

            // 디바이스 로그인 실패
            case 7:
                apiResponse = (ApiResponse) msg.obj;
                // This failure may arrive without a response, in which case a generic message is
                // shown.
                if (apiResponse != null) {
                    message = apiResponse.getData("message");
                    code = apiResponse.getData("code");
                    MAuthUtil.centerToast(activity, activity.getString(R.string.login_fail_msg, code, message));
                } else {
                    MAuthUtil.centerToast(activity, R.string.login_fail);
                }

                // The stored MAuth_Seed is removed after a failed device login.
                editor.remove("MAuth_Seed").apply();
                ((MAuthLoginActivity) activity).showProgress(false);
                break;

            case 35:
                // A wrong auth code stops the countdown and resets it to 00:00 before the code
                // field is marked with an error.
                cancelTimer();
                ((MAuthLoginActivity) activity).showProgress(false);
                ((MAuthLoginActivity) activity).setTimerText(String.format("%02d:%02d", 0, 0));
                ((MAuthLoginActivity) activity).setErrorAuthCodeView(activity.getString(R.string.diffent_authcode));
                break;
        }
    }
}
