/*
 * Runs a login screen that takes a user name and phone number, asks for an authentication code,
 * and then submits that code. Both steps use DeviceRegisterTask with the same LoginHandler: two
 * arguments request a code, and three arguments, with the code last, register the device. onCreate
 * first inflates the layout and looks up the views, because the button, billing and permission
 * setup that follow use those views and the handler. When the billing service connects or
 * disconnects, a BillingCheckTask runs. The public setters, getters and view methods let other
 * code store app info and the phone number and drive the code-entry panel, the timer text and the
 * progress display.
 */
package com.bradezo.mypassword.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.handler.LoginHandler;
import com.bradezo.mypassword.task.BillingCheckTask;
import com.bradezo.mypassword.task.DeviceRegisterTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class MAuthLoginActivity extends AppCompatActivity
{
	static private final String logTag = MAuthLoginActivity.class.getSimpleName();

	private View progressView = null;
	private View formWrapper = null;
	private EditText phoneNumberField = null;
	private EditText userNameField = null;
	private EditText authCodeField = null;
	private EditText timerField = null;
	private Button sendButton = null;
	private Button signButton = null;
	private LinearLayout authConfirmLayout = null;
	private LoginHandler authHelper = null;
	private IInAppBillingService billingService = null;
	private ServiceConnection billingConnection = null;
	private JSONObject appInfo = null;
	private String registerPhoneNumber = null;

	/**
	 * Builds the list from the permissions not yet granted, so only missing ones are requested,
	 * under request code 0. If every permission is already granted, no request is made.
	 */
	private void checkPermissions()
	{
		Log.v(logTag, "MAuthLoginActivity-checkPermissions()");

		String[] permissions = new String[] {
				android.Manifest.permission.CAMERA,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		ArrayList<String> needToConfirmPermissions = new ArrayList<String>();

		for (int i = 0; i < permissions.length; i++)
		{
			int permissionCheck = ContextCompat.checkSelfPermission(this, permissions[i]);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				needToConfirmPermissions.add(permissions[i]);
		}

		if (needToConfirmPermissions.size() > 0)
			ActivityCompat.requestPermissions(this, needToConfirmPermissions.toArray(new String[0]), 0);
	}

	private void initializeBillingService()
	{
		Log.v(logTag, "MAuthLoginActivity-initializeBillingService()");

		// Each bind event starts a new BillingCheckTask. On disconnect the field is cleared first,
		// so that task receives null instead of the stale binder.
		billingConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				billingService = IInAppBillingService.Stub.asInterface(service);
				new BillingCheckTask(authHelper).execute(billingService);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				billingService = null;
				new BillingCheckTask(authHelper).execute(billingService);
			}
		};
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Binding needs an explicit package on newer Android versions, so the intent targets the
		// store package directly.
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
	}

	private void initializeButtons()
	{
		Log.v(logTag, "MAuthLoginActivity-initializeButton()");

		sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAuthCode();
			}
		});

		signButton = (Button) findViewById(R.id.sign_button);
		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				registerDevice();
			}
		});
	}

	private void initializeContent()
	{
		Log.v(logTag, "MAuthLoginActivity-initializeContent()");

		setContentView(R.layout.activity_login);

		authHelper = new LoginHandler(this);

		progressView = findViewById(R.id.login_progress);

		formWrapper = findViewById(R.id.login_form_wrapper);

		phoneNumberField = (EditText) findViewById(R.id.phone_number);
		userNameField = (EditText) findViewById(R.id.user_name);
		authCodeField = (EditText) findViewById(R.id.authcode);

		timerField = (EditText) findViewById(R.id.editTime);

		authConfirmLayout = (LinearLayout) findViewById(R.id.auth_confirm_layout);

		// The code-entry panel starts hidden, and the form starts behind the progress view.
		hideAuthLayout();
		showProgress(true);
	}

	/**
	 * Only builds an intent filter for received SMS messages; the filter is not used elsewhere in
	 * this method.
	 */
	private void initializeSMSReceiver()
	{
		Log.v(logTag, "MAuthLoginActivity-initializeSMSReceiver()");

		IntentFilter filter = new IntentFilter();
		filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
	}

	/**
	 * Clears old errors and validates both fields before starting the task. The send button is
	 * disabled at the start and re-enabled here only when validation fails, so it stays disabled
	 * once a request is sent.
	 */
	private void requestAuthCode()
	{
		Log.v(logTag, "MAuthLoginActivity-registDeviceReqCode()");

		sendButton.setEnabled(false);
		phoneNumberField.setError(null);
		userNameField.setError(null);
		authCodeField.setError(null);

		boolean cancel = false;
		View focusView = null;

		String userName = this.userNameField.getText().toString();
		String phoneNumber = this.phoneNumberField.getText().toString();

		if (TextUtils.isEmpty(userName))
		{
			userNameField.setError(getResources().getString(R.string.input_user_name));
			focusView = userNameField;
			cancel = true;
		}

		// This check runs after the user-name check, so when both fields are empty the phone field
		// gets the final focus.
		if (TextUtils.isEmpty(phoneNumber))
		{
			phoneNumberField.setError(getResources().getString(R.string.input_phone_number));
			focusView = phoneNumberField;
			cancel = true;
		}

		if (cancel)
		{
			sendButton.setEnabled(true);
			focusView.requestFocus();
		}
		else
		{
			new DeviceRegisterTask(authHelper).execute(phoneNumber, userName);
		}
	}

	private void registerDevice()
	{
		Log.v(logTag, "MAuthLoginActivity-registDevice()");

		authCodeField.setError(null);

		View focusView = null;
		boolean cancel = false;

		String phoneNumber = this.phoneNumberField.getText().toString();
		String userName = this.userNameField.getText().toString();
		String authCode = this.authCodeField.getText().toString();

		// The code must be exactly six characters; for example, "12345" or "1234567" is rejected
		// with an error and the field is focused. The empty check is also covered by the length
		// test, since an empty string has length 0.
		if (TextUtils.isEmpty(authCode) || authCode.length() != 6)
		{
			authCodeField.setError(getResources().getString(R.string.wrong_auth_number));
			focusView = authCodeField;
			cancel = true;
		}

		if (cancel)
			focusView.requestFocus();
		else
		{
			showProgress(true);
			// The phone number and user name are read again from the fields at this point. If they
			// were edited after the code was requested, the new values are sent with the code.
			new DeviceRegisterTask(authHelper).execute(phoneNumber, userName, authCode);
		}
	}

	public JSONObject getAppInfo()
	{
		Log.v(logTag, "MAuthLoginActivity-getAppInfo()");
		return appInfo;
	}

	public String getRegisterPhoneNumber()
	{
		Log.v(logTag, "MAuthLoginActivity-getRegisterPhoneNumber()");
		return registerPhoneNumber;
	}

	public void hideAuthLayout()
	{
		Log.v(logTag, "MAuthLoginActivity-hideAuthLayout()");
		authConfirmLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(logTag, "MAuthLoginActivity-onCreate()");
		// The theme is set before super.onCreate so that it applies when the layout is inflated.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		// initializeContent must run first, because the later steps use the views and authHelper
		// it creates.
		initializeContent();
		initializeButtons();
		initializeBillingService();
		initializeSMSReceiver();
		checkPermissions();
	}

	@Override
	public void onDestroy()
	{
		Log.v(logTag, "MAuthLoginActivity-onDestroy()");
		super.onDestroy();

		// Unbinds only while a binder is held; after onServiceDisconnected has cleared the field,
		// this step is skipped.
		if (billingService != null)
			unbindService(billingConnection);
	}

	public void resetAuthCodeView()
	{
		Log.v(logTag, "MAuthLoginActivity-resetAuthCodeView()");
		authCodeField.setText("");
	}

	public void setAppInfo(JSONObject value)
	{
		Log.v(logTag, "MAuthLoginActivity-setAppInfo()");
		this.appInfo = value;
	}

	/**
	 * Shows the error, clears the typed code and moves focus back to the field so the user can
	 * type a new code.
	 */
	public void setErrorAuthCodeView(String errormsg)
	{
		Log.v(logTag, "MAuthLoginActivity-setErrorAuthCodeView()");
		authCodeField.setError(errormsg);
		authCodeField.setText("");
		authCodeField.requestFocus();
	}

	public void setRegisterPhoneNumber(String value)
	{
		Log.v(logTag, "MAuthLoginActivity-setRegisterPhoneNumber()");
		this.registerPhoneNumber = value;
	}

	public void setTimerText(String value)
	{
		Log.v(logTag, "MAuthLoginActivity-setTimerText()");
		timerField.setText(value);
	}

	public void showAuthLayout()
	{
		Log.v(logTag, "MAuthLoginActivity-showAuthLayout()");
		authConfirmLayout.setVisibility(View.VISIBLE);
		authCodeField.requestFocus();
	}

	/**
	 * Hides the soft keyboard, then shows either the form or the progress view, never both.
	 */
	public void showProgress(final boolean show)
	{
		Log.v(logTag, "MAuthLoginActivity-showProgress()");

		View currentFocusView = getCurrentFocus();

		if (currentFocusView != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
		}

		// On API 13 and above, visibility is set before the fade and again when it ends, so the
		// final state holds even if the animation is interrupted. For example, show=true fades the
		// form to alpha 0 and the spinner to alpha 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			formWrapper.setVisibility(show ? View.GONE : View.VISIBLE);
			formWrapper.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					formWrapper.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			formWrapper.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
}
