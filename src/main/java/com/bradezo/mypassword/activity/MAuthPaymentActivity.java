/*
 * Lets the user buy a subscription through the Google Play in-app billing service. onCreate binds
 * to that service, and when the connection arrives the binder is kept in billingService and a
 * SubscriptionCheckTask is started with this activity. The public getters, setters, needPayment
 * and showPayment give code holding the activity access to the service and the SKU, and to the
 * payment button and text. The button stays hidden until needPayment runs; it asks the service for
 * a purchase intent for the current SKU and launches it with request code 43. A successful result
 * sets the "subscribe" preference, which MAuthSettingListActivity checks before offering backup
 * settings, and then closes the screen.
 */
package com.bradezo.mypassword.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.task.SubscriptionCheckTask;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 결제 처리 화면
 * 결제 진행 및 정기 결제 상태 체크
 */

public class MAuthPaymentActivity extends AppCompatActivity {
    private static final String TAG = MAuthPaymentActivity.class.getSimpleName();
    private String price = null;
    /**
     * SKU to buy; it stays null until setSku is called, and the button ignores presses while it is
     * null.
     */
    private String sku = null;
    private Button paymentButton = null;
    private TextView paymentText = null;
    private String packageName = null;
    /**
     * Random string sent with each purchase request; a new one is generated on every press.
     */
    private String developerPayload = null;
    private LinearLayout paymentLayout = null;
    /**
     * Set when the service connects and cleared when it disconnects; it is null until the
     * asynchronous bind completes.
     */
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection = null;

    // View 초기화
    private void initializeView() {
        Log.v(TAG, "MAuthPaymentActivity-initializeView()");

        packageName = getPackageName();
        paymentText = (TextView) findViewById(R.id.text_payment);
        // The price text and its layout, which holds the store link, stay hidden until showPayment
        // is called.
        paymentText.setVisibility(View.GONE);

        TextView googlePlayText = (TextView) findViewById(R.id.text_payment_link);
        googlePlayText.setClickable(true);
        googlePlayText.setMovementMethod(LinkMovementMethod.getInstance());
        googlePlayText.setText(Html.fromHtml("<a href='https://play.google.com/store/apps/details?id=com.bradezo.mypassword'>Google Play</a>"));

        paymentLayout = (LinearLayout) findViewById(R.id.text_payment_layout);
        paymentLayout.setVisibility(View.GONE);
    }

    // 버튼 초기화
    private void initializeButton() {
        Log.v(TAG, "MAuthPaymentActivity-initializeButton()");

        paymentButton = (Button) findViewById(R.id.button_payment);
        paymentButton.setText(getString(R.string.subscribe_button));
        paymentButton.setVisibility(View.GONE);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (sku != null) {
                        // 개발자 지정 문자열 생성
                        developerPayload = PreferenceCrypto.generateRandomString();
                        // 결제 페이지 요청
                        Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                                sku, "subs", developerPayload);
                        // The service returns a bundle whose "BUY_INTENT" entry is the
                        // PendingIntent of the purchase screen.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // Request code 43 sends the purchase result to onActivityResult; the empty
                        // fill-in intent and the zero flag values leave the sender's intent
                        // unchanged.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 43,
                                new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                } catch (IntentSender.SendIntentException | RemoteException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    // 결제 서비스와 연동
    private void initializeService() {
        Log.v(TAG, "MAuthPaymentActivity-initializeService()");

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.v(TAG, "MAuthPaymentActivity-onServiceConnected()");

                // The binder is stored before the task starts, so getBillingService returns it
                // while the task runs.
                billingService = IInAppBillingService.Stub.asInterface(iBinder);

                // 결제 상태 조회
                SubscriptionCheckTask checkTask =
                        new SubscriptionCheckTask(MAuthPaymentActivity.this);
                checkTask.execute(new String[0]);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.v(TAG, "MAuthPaymentActivity-onServiceDisconnected()");

                billingService = null;
            }
        };

        // setPackage makes the binding intent explicit, which bindService requires from Android
        // 5.0 on; BIND_AUTO_CREATE starts the service if it is not already running.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // 툴바(ActionBar) 초기화
    private void initializeActionBar() {
        Log.v(TAG, "MAuthPaymentActivity-initializeActionBar()");

        Toolbar paymentToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(paymentToolbar);
        paymentToolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));

        // 뒤로가기 버튼 표시
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public IInAppBillingService getBillingService() {
        Log.v(TAG, "MAuthPaymentActivity-getBillingService()");

        return billingService;
    }

    public String getSku() { return sku; }

    /**
     * Resets the label and reveals the purchase button.
     */
    public void needPayment() {
        Log.v(TAG, "MAuthPaymentActivity-needPayment()");

        paymentButton.setText(getString(R.string.subscribe_button));
        paymentButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthPaymentActivity-onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        // Only the purchase flow started by the button uses request code 43.
        if (requestCode == 43) {
            // 정기 결제 처리 중
            if (resultCode == RESULT_OK) {
                // A missing RESPONSE_CODE reads as -1, so only an explicit 0, the billing API's
                // success code, counts as a completed purchase.
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // 정기 결제 결과 체크
                if (responseCode == 0) {
                    try {
                        // If the purchase data is not valid JSON or lacks productId, the exception
                        // is printed and the screen stays open without setting "subscribe".
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        String productId = jsonObject.getString("productId");
                        MAuthUtil.centerToast(getApplicationContext(), getString(R.string.subscribe_complete));

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        preferences.edit().putBoolean("subscribe", true).apply();

                        finish();
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
            // 결제 과정 중지됨
            else if (resultCode == RESULT_CANCELED) {
                MAuthUtil.centerToast(getApplicationContext(), getString(R.string.cancel));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MAuthPaymentActivity-onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mauth_payment);

        initializeActionBar();
        // Binding is asynchronous and its callbacks run on the main thread after onCreate returns,
        // so the views set up below already exist when the task is started.
        initializeService();
        initializeView();
        initializeButton();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "MAuthPaymentActivity-onDestroy()");

        super.onDestroy();

        // Unbinds only while a binder is held; once onServiceDisconnected has cleared it, no
        // unbind is attempted.
        if (billingService != null)
            unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "MAuthPaymentActivity-onOptionsItemSelected()");

        // 뒤로가기 버튼
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void setPrice(String price) { this.price = price; }

    public void setSku(String sku) { this.sku = sku; }

    /**
     * Shows the given text together with the layout that holds the store link.
     */
    public void showPayment(String payment) {
        Log.v(TAG, "MAuthPaymentActivity-showPayment()");

        paymentText.setText(payment);
        paymentText.setVisibility(View.VISIBLE);
        paymentLayout.setVisibility(View.VISIBLE);
    }
}
