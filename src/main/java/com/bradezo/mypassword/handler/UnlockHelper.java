/*
 * Handles messages for the unlock-setting screen: each message first reaches the base handler,
 * then message 34 opens the login screen and closes this one.
 */
package com.bradezo.mypassword.handler;

import android.content.Intent;
import android.os.Message;

import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthUnlockSettingActivity;

/**
 * Handler for the unlock-setting screen: message 34 returns to login.
 */
public class UnlockHelper extends BaseHandler {
    public UnlockHelper(MAuthUnlockSettingActivity activity) {
        super(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            // 로그인 화면으로 이동
            case 34:
                Intent intent = new Intent(activity, MAuthLoginActivity.class);
                activity.startActivity(intent);
                // Finishing after the start takes the unlock-setting screen off the back stack, so
                // back from login does not return to it.
                activity.finish();
                break;
        }
    }
}
