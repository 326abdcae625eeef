/*
 * Reacts to messages sent to the backup-setting screen's handler. One message sends the user back
 * to the login screen. The other asks the user to unlock with the lock the app has configured,
 * trying fingerprint first, then pattern, then PIN, and closes the screen when none is set.
 */
package com.bradezo.mypassword.handler;

import android.content.Intent;
import android.os.Message;

import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthBackupSettingActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.common.util.MAuthUtil;

public class BackupSettingHandler extends BaseHandler {
    public BackupSettingHandler(MAuthBackupSettingActivity activity) {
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
                // Finishing after starting login removes this screen from the back stack, so back
                // does not return to it.
                activity.finish();
                break;
            // 설정된 잠금 방식으로 인증 요청
            case 36:
                if (MAuthUtil.isFingerPrintAuth(activity)) {
                    AuthenticationListener callback = (AuthenticationListener) msg.obj;
                    // Kept in the inherited field so the activity can reach the prompt through
                    // getDialog.
                    dialog = MAuthUtil.showFingerPrintDialog(activity, callback);
                } else if (MAuthUtil.isPatternAuth(activity)) {
                    Intent patternIntent = new Intent(activity, MAuthPatternActivity.class);
                    // Request codes 44 for pattern and 45 for PIN let the activity's
                    // onActivityResult tell the two results apart.
                    activity.startActivityForResult(patternIntent, 44);
                } else if (MAuthUtil.isPinAuth(activity)) {
                    Intent pinIntent = new Intent(activity, MAuthPinActivity.class);
                    activity.startActivityForResult(pinIntent, 45);
                } else {
                    MAuthUtil.centerToast(activity, R.string.unknown_unlock_state_msg);
                    activity.finish();
                }
                break;
        }
    }
}
