/*
 * Checks the user's subscription through the billing service exposed by the payment activity.
 * queryPurchases asks for owned "subs" items. The first purchase with purchaseState 0 sets the
 * "subscribe" preference to true and builds a message with the formatted purchase time. Without
 * one, it looks up details for "product.subs.month" and passes the price and SKU to the activity.
 * Other response codes become error strings. showResult then shows the subscription status, starts
 * payment, or toasts the error and closes the activity.
 */
package com.bradezo.mypassword.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthPaymentActivity;
import com.bradezo.mypassword.common.util.MAuthUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCheckTask extends AsyncTask<String, Void, Boolean> {
    private MAuthPaymentActivity activity = null;
    private String errorMessage = null;
    private String successMessage = null;
    //인앱결제 버전
    public SubscriptionCheckTask(MAuthPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... URL) {
        return queryPurchases(URL);

    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    protected Boolean queryPurchases(String... URL) {
        boolean ret;
        try {
            // The service call returns a Bundle whose RESPONSE_CODE chooses the branch below.
            Bundle ownedItems = activity.getBillingService().getPurchases(3, activity.getPackageName(), "subs", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // Each entry is one purchase as a JSON string, and the loop returns at the first
                // one with purchaseState 0.
                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String purchaseData = ownedSkus.get(i);
                    JSONObject o = new JSONObject(purchaseData);
                    final int purchaseState = o.getInt("purchaseState");

                    if (purchaseState == 0) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                        // This task only ever sets "subscribe" to true and never clears it.
                        sp.edit().putBoolean("subscribe", true).apply();

                        final String purchaseTime = o.getString("purchaseTime");
                        SimpleDateFormat fomatDate = new SimpleDateFormat(activity.getString(R.string.date_format));
                        // purchaseTime is read as epoch milliseconds and formatted with the app's
                        // date_format resource.
                        long purchaseTimeInMilliSec = Long.parseLong(purchaseTime);

                        successMessage = activity.getString(R.string.subscribing, fomatDate.format(new Date(purchaseTimeInMilliSec)));
                        return true;
                    }
                }

                ArrayList<String> ownedSkus2  = new ArrayList<>();
                ownedSkus2.add("product.subs.month");

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", ownedSkus2);

                Bundle skuDetails = activity.getBillingService().getSkuDetails(3, activity.getPackageName(), "subs", querySkus);
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    // Only the first detail entry is used, because the loop returns after storing
                    // its price and SKU.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        activity.setPrice(price);
                        activity.setSku(sku);
                        return true;
                    }
                }
                // Reached when the detail lookup fails or returns no entries.
                errorMessage = activity.getString(R.string.fail_get_product);
                return false;
            }
            else if (response == 1) {
                errorMessage = activity.getString(R.string.cancel);
                ret = false;
            }
            else if (response == 2) {
                errorMessage = activity.getString(R.string.fail_connect_network);
                ret = false;
            }
            else if (response == 3) {
                errorMessage = activity.getString(R.string.billing_api_version_error);
                ret = false;
            }
            else if (response == 4) {
                errorMessage = activity.getString(R.string.fail_purchase);
                ret = false;
            }
            else if (response == 5) {
                errorMessage = activity.getString(R.string.no_authorize);
                ret = false;
            }
            else if (response == 6) {
                errorMessage = activity.getString(R.string.critical_error);
                ret = false;
            }
            else if (response == 7) {
                errorMessage = activity.getString(R.string.subscribing2);
                ret = false;
            } else {
                errorMessage = activity.getString(R.string.unknown_error2, response);
                ret = false;
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            ret = false;
        }
        return ret;
    }

    protected void showResult(Boolean result) {
        // super.onPostExecute is called here because onPostExecute delegates to this method.
        super.onPostExecute(result);
        if (result) {
            // The subscribed path fills successMessage and does not set the SKU in this task, so
            // it shows the subscription status. The product path sets the SKU and leaves
            // successMessage null, so it goes to needPayment.
            if (activity.getSku() == null && successMessage != null) {
                activity.showPayment(successMessage);
            } else {
                activity.needPayment();
            }
        } else {
            MAuthUtil.centerToast(activity, errorMessage);
            // Any failure closes the payment screen after the toast.
            activity.finish();
        }
    }
}
