/*
 * Carries out requests for MAuthWebViewActivity, chosen by msg.what. Code 29 asks the user to
 * unlock with the first enabled method among fingerprint, pattern and PIN. Code 30 hands a JSON
 * result to the page's callback, and code 34 replaces the screen with the login activity.
 */
package com.bradezo.mypassword.handler;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.activity.MAuthWebViewActivity;
import com.bradezo.mypassword.common.util.MAuthUtil;

import org.json.JSONObject;

public class WebViewHandler extends BaseHandler {

    private static final String LOG_TAG = WebViewHandler.class.getSimpleName();

    public WebViewHandler(MAuthWebViewActivity authWebViewActivity) {
        super(authWebViewActivity);

        Log.v(LOG_TAG, "WebViewHandler()");
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(LOG_TAG, "WebViewHandler-handleMessage()");

        super.handleMessage(msg);

        switch (msg.what) {
            case 29 :
                if (MAuthUtil.isFingerPrintAuth(activity)) {
                    // For fingerprint, msg.obj must be the AuthenticationListener that receives
                    // the outcome; the dialog shown is kept in the inherited dialog field.
                    AuthenticationListener callback =
                            (AuthenticationListener)msg.obj;

                    dialog = MAuthUtil.showFingerPrintDialog(activity, callback);

                } else if (MAuthUtil.isPatternAuth(activity)) {
                    Intent patternAuthIntent = new Intent(activity, MAuthPatternActivity.class);

                    // The pattern and PIN screens answer through the activity's onActivityResult,
                    // under request codes 4 and 3.
                    activity.startActivityForResult(patternAuthIntent,
                            4);
                } else if (MAuthUtil.isPinAuth(activity)) {
                    Intent pinAuthIntent = new Intent(activity, MAuthPinActivity.class);

                    activity.startActivityForResult(pinAuthIntent,
                            3);
                } else {
                    MAuthUtil.centerToast(activity, R.string.unknown_unlock_state_msg);
                }
                break;
            case 30 :
                // msg.obj must be the JSONObject to return, and the calling flag is cleared before
                // the callback runs.
                JSONObject resultObject = (JSONObject)msg.obj;

                ((MAuthWebViewActivity)activity).setCalling(false);

                String callbackFunc = ((MAuthWebViewActivity)activity).getCallbackFunc();
                // The callback runs only if one was recorded and the current page is a site page.
                // With callbackFunc "onDone" and result {"ok":true}, the script run is
                // (onDone)({"ok":true}).
                if (!TextUtils.isEmpty(callbackFunc) && ((MAuthWebViewActivity)activity).isSitePage()) {
                    ((MAuthWebViewActivity)activity)
                            .getWebView()
                            .evaluateJavascript("(" + callbackFunc + ")(" + resultObject.toString() +  ")", null);
                }
                break;

            case 34 :
                Intent loginIntent = new Intent(activity, MAuthLoginActivity.class);

                activity.startActivity(loginIntent);
                // Finishing the web view screen keeps back from returning to it after login.
                activity.finish();

                break;
        }
    }
}
