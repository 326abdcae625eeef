/*
 * Checks whether the user holds an active subscription, records the answer in preferences, and
 * then continues the login flow. doInBackground queries the billing service passed as the first
 * execute() argument for owned subscriptions and returns true at the first purchase whose
 * purchaseState is 0. onPostExecute writes the subscribe flag and drops the backup store when
 * there is no subscription. It then starts DeviceLoginTask if an RSA private key exists, or opens
 * the help screen otherwise.
 */
package com.bradezo.mypassword.task;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bradezo.mypassword.activity.MAuthHelpActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class BillingCheckTask extends AsyncTask<IInAppBillingService, Integer, Boolean> {
    private static final String TAG = BillingCheckTask.class.getSimpleName();

    private com.bradezo.mypassword.handler.LoginHandler handler = null;
    private MAuthLoginActivity activity = null;
    private String errorMessage = null;

    public BillingCheckTask(com.bradezo.mypassword.handler.LoginHandler handler) {
        Log.v(TAG, "CheckSubscribeTask()");
        this.handler = handler;
        activity = (MAuthLoginActivity) this.handler.getActivity();
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "CheckSubscribeTask-onPreExecute()");
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(IInAppBillingService... params) {
        Log.v(TAG, "CheckSubscribeTask-doInBackground()");
        
        Boolean result = false;
        try {
            IInAppBillingService mService = params[0];
            // With no service, the check reports not subscribed and errorMessage stays null, so no
            // toast is shown.
            if (mService == null)
                return false;

            // The first argument is the billing API version, and "subs" limits the query to
            // subscriptions.
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "subs", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // One purchased entry is enough; for example, states [1, 0, 2] stop at the second
                // entry with true.
                for (int i = 0; i < ownedSkus.size(); i++) {
                    String data = ownedSkus.get(i);

                    JSONObject jObj = new JSONObject(data);
                    int purchaseState = jObj.getInt("purchaseState");

                    if (purchaseState == 0) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();

            result = false;
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.v(TAG, "CheckSubscribeTask-onPostExecute()");
        super.onPostExecute(result);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preference.edit();

        // Without a subscription, the saved backup store is removed; the apply() below commits
        // this removal together with the subscribe flag.
        if (!result) {
            editor.remove("backupStore");
            if (errorMessage != null) {
                MAuthUtil.centerToast(activity, errorMessage);
            }
        }
        editor.putBoolean("subscribe", result).apply();
        // Whether an RSA private key is stored decides the next step: device login, or hiding the
        // progress view and opening the help activity.
        if (RsaCrypto.getRSAPrivateKey() != null) {
            new DeviceLoginTask(handler).execute();
        } else {
            activity.showProgress(false);

            Intent intent = new Intent(activity, MAuthHelpActivity.class);
            activity.startActivity(intent);
        }
    }
}
