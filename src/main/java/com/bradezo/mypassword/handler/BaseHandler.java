/*
 * Base for the screen handlers, holding the activity they act on and the last dialog a subclass
 * opened.
 */
package com.bradezo.mypassword.handler;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

public class BaseHandler extends Handler {
    protected Activity activity = null;
    protected AlertDialog dialog = null;

    public BaseHandler(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
