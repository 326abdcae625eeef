/*
 * Stand-in for Google Play's in-app billing service (IInAppBillingService v3), bound under
 * Robolectric for the intent the app sends. It answers UNPAID: no purchases, the details of each
 * asked product, and a buy intent that leads nowhere, so a purchase never completes. There is no
 * switch to "paid" here; only a test may do that, by binding its own subclass.
 */
package com.bradezo.mypassword.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";
    public static final int RESULT_OK = 0;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    /**
     * Makes app.bindService(new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE), ...) connect to
     * the given service. onServiceConnected is delivered when the main looper is idled.
     */
    public static void bind(Application app, IInAppBillingService.Stub service) {
        Intent intent = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PLAY_PACKAGE, BillingService.class.getName()), service);
    }

    /** Binds a plain (unpaid) BillingService. */
    public static void bind(Application app) {
        bind(app, new BillingService());
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) return response(RESULT_DEVELOPER_ERROR);
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                details.add(new JSONObject().put("productId", sku).put("type", type == null ? "subs" : type)
                        .put("price", "$0.99").put("price_amount_micros", 990000L)
                        .put("price_currency_code", "USD").put("title", "MyPassword monthly subscription")
                        .put("description", "Monthly subscription").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /**
     * The buy intent starts Play's purchase screen, which does not exist here: the start is only
     * recorded by Robolectric and no result ever comes back, so nothing gets purchased.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY_PACKAGE)
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle b = response(RESULT_OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                purchase, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    protected static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
