/*
 * Drives the password list screen from handler messages: adding an item in the background,
 * reattaching the list adapter, filling the bottom sheet with a site or certificate entry, and
 * returning to login. Before reading, adding, changing or deleting an entry, it asks the user to
 * unlock with the configured lock. The AuthMode picks the request code, so the activity knows
 * which action to resume when the pattern or PIN screen returns.
 */
package com.bradezo.mypassword.handler;

import android.content.Intent;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthListActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.activity.MAuthPatternActivity;
import com.bradezo.mypassword.activity.MAuthPinActivity;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.task.ListViewAddItemTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ListHandler extends BaseHandler {
    private static final String TAG = ListHandler.class.getSimpleName();

    /**
     * Each mode's code is an index into pinRequestCodes and patternRequestCodes, so the order of
     * both arrays must match these codes.
     */
    public enum AuthMode {
        ADD(0),
        MODIFY(1),
        MODIFY_READ(2),
        DELETE(3),
        READ(4);

        private int code;
        AuthMode(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    };

    // AuthMode 코드 순서대로 나열한 요청 코드
    int pinRequestCodes[] = {24, 27, 21, 18, 15};
    /**
     * For example, MODIFY has code 1, which gives request code 27 for PIN and 28 for pattern;
     * READ, code 4, gives 15 and 16.
     */
    int patternRequestCodes[] = {25, 28, 22, 19, 16};

    public ListHandler(MAuthListActivity activity) {
        super(activity);
        Log.v(TAG, "ListHandler()");
    }

    /**
     * Shows the fingerprint prompt with the listener passed in msg.obj, or else starts the pattern
     * or PIN screen for a result, in that order of preference; with no known lock the screen is
     * closed.
     */
    private void startActivityByMode(Message msg, AuthMode authMode) {
        Log.v(TAG, "ListHandler-startActivityByMode()");

        if (MAuthUtil.isFingerPrintAuth(activity)) {
            AuthenticationListener callback = (AuthenticationListener) msg.obj;
            // Stored in the inherited field so the activity can dismiss it through getDialog.
            dialog = MAuthUtil.showFingerPrintDialog(activity, callback);
        } else if (MAuthUtil.isPatternAuth(activity)) {
            Intent intent = new Intent(activity, MAuthPatternActivity.class);
            activity.startActivityForResult(intent, patternRequestCodes[authMode.getCode()]);
        } else if (MAuthUtil.isPinAuth(activity)) {
            Intent intent = new Intent(activity, MAuthPinActivity.class);
            activity.startActivityForResult(intent, pinRequestCodes[authMode.getCode()]);
        } else {
            MAuthUtil.centerToast(activity, R.string.unknown_unlock_state_msg);
            // With no recognised lock type the user is told and the list screen closes.
            activity.finish();
        }
    }

    /**
     * Works like startActivityByMode, except the list position is passed as the "position" extra
     * so the result handler knows which item to act on. The fingerprint path does not pass the
     * position along.
     */
    private void startActivityByModeAtPosition(Message msg, AuthMode authMode, int position) {
        Log.v(TAG, "ListHandler-startActivityByMode(position)");

        if (MAuthUtil.isFingerPrintAuth(activity)) {
            AuthenticationListener callback = (AuthenticationListener) msg.obj;
            dialog = MAuthUtil.showFingerPrintDialog(activity, callback);
        } else if (MAuthUtil.isPatternAuth(activity)) {
            Intent intent = new Intent(activity, MAuthPatternActivity.class);
            intent.putExtra("position", position);
            activity.startActivityForResult(intent, patternRequestCodes[authMode.getCode()]);
        } else if (MAuthUtil.isPinAuth(activity)) {
            Intent intent = new Intent(activity, MAuthPinActivity.class);
            intent.putExtra("position", position);
            activity.startActivityForResult(intent, pinRequestCodes[authMode.getCode()]);
        } else {
            MAuthUtil.centerToast(activity, R.string.unknown_unlock_state_msg);
            activity.finish();
        }
    }

    /**
     * Fills the bottom sheet for a site entry from the keys url, id and password; alias falls back
     * to url when it is absent.
     */
    private void initSiteBottomSheet(JSONObject jsonData) {
        Log.v(TAG, "ListHandler-initSiteBottomSheet()");

        try {
            ((EditText) activity.findViewById(R.id.behavior_edit_site)).setText(
                    jsonData.getString("url"));
            ((EditText) activity.findViewById(R.id.behavior_edit_id)).setText(
                    jsonData.getString("id"));
            // The has() check is needed because getString throws on a missing key, which would
            // abort the whole fill.
            if (jsonData.has("alias")) {
                ((EditText) activity.findViewById(R.id.behavior_edit_alias)).setText(
                        jsonData.getString("alias"));
            } else {
                ((EditText) activity.findViewById(R.id.behavior_edit_alias)).setText(
                        jsonData.getString("url"));
            }
            ((EditText) activity.findViewById(R.id.behavior_edit_password)).setText(
                    jsonData.getString("password"));
        } catch (JSONException e) {
            // A missing required key stops the fill part way, leaving the earlier fields set, and
            // its message is shown as a toast.
            e.printStackTrace();
            MAuthUtil.centerToast(activity, e.getMessage());
        }
    }

    /**
     * Reuses the site sheet's views for a certificate: site becomes issuer, id becomes a read-only
     * subject, and alias is hidden. These hint, visibility and enabled changes stay on the views,
     * since initSiteBottomSheet only sets text.
     */
    private void initCertBottomSheet(JSONObject jsonData) {
        Log.v(TAG, "ListHandler-initCertBottomSheet()");

        try {
            ((TextInputLayout) activity.findViewById(R.id.behavior_site_layout)).setHint(activity.getString(R.string.issuer));
            ((TextInputLayout) activity.findViewById(R.id.behavior_id_layout)).setHint(activity.getString(R.string.subject));
            ((TextInputLayout) activity.findViewById(R.id.behavior_alias_layout)).setVisibility(View.GONE);
            ((EditText) activity.findViewById(R.id.behavior_edit_alias)).setVisibility(View.GONE);

            ((EditText) activity.findViewById(R.id.behavior_edit_site)).setText(
                    jsonData.getString("issuer"));
            EditText subjectEdit = (EditText) activity.findViewById(R.id.behavior_edit_id);
            subjectEdit.setEnabled(false);
            subjectEdit.setText(jsonData.getString("id"));
            ((EditText) activity.findViewById(R.id.behavior_edit_password)).setText(
                    jsonData.getString("password"));
        } catch (JSONException e) {
            e.printStackTrace();
            MAuthUtil.centerToast(activity, e.getMessage());
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(TAG, "ListHandler-handleMessage()");

        super.handleMessage(msg);

        // msg.what selects the action; the cases that ask for an unlock pass an
        // AuthenticationListener in msg.obj for the fingerprint path.
        switch(msg.what) {
            case 20:
                String credential = (String) msg.obj;
                // msg.obj carries the credential string, which is handed to ListViewAddItemTask
                // together with this handler.
                new ListViewAddItemTask(this).execute(credential);
                break;
            // Reattaches the activity's adapter to its list view.
            case 33:
                ((MAuthListActivity) activity).getListView().setAdapter(
                        ((MAuthListActivity) activity).getListViewAdapter());
                break;
            case 23:
                // arg1 carries the list position of the item to delete.
                startActivityByModeAtPosition(msg, AuthMode.DELETE, msg.arg1);
                break;
            case 21:
                startActivityByMode(msg, AuthMode.READ);
                break;
            case 22:
                startActivityByMode(msg, AuthMode.ADD);
                break;
            case 26:
                // An entry with an issuer key is shown as a certificate and any other entry as a
                // site; a null object shows no sheet.
                JSONObject jsonData = (JSONObject) msg.obj;
                if (jsonData != null) {
                    if (!jsonData.has("issuer")) {
                        initSiteBottomSheet(jsonData);
                    } else {
                        initCertBottomSheet(jsonData);
                    }
                    ((MAuthListActivity) activity).showBottomSheet();
                }
                break;
            case 24:
                startActivityByMode(msg, AuthMode.MODIFY);
                break;
            case 25:
                // As with DELETE, arg1 is the item's list position.
                startActivityByModeAtPosition(msg, AuthMode.MODIFY_READ, msg.arg1);
                break;
            case 34:
                // Starts login and finishes the list so it leaves the back stack.
                Intent intent = new Intent(activity, MAuthLoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
                break;
        }
    }
}
