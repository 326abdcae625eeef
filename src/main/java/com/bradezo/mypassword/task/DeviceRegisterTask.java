/*
 * Carries out device registration with the server in two rounds, chosen by how many arguments
 * execute receives. With two arguments (phone number and auth code) it calls register and posts
 * message 0 or 1. With three it also takes a nonce: it generates an RSA key pair, signs the nonce,
 * exports the public key as a JWK JSON string and runs registerProcess. registerProcess may
 * reuse app info left on the activity by DeviceLoginTask. A 1601 answer stores an errorObject that
 * makes handleResult show a dialog, and choosing Init there runs registerProcess again on a plain
 * thread with that app info.
 */
package com.bradezo.mypassword.task;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.nimbusds.jose.jwk.RSAKey;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.handler.LoginHandler;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

public class DeviceRegisterTask extends AsyncTask<String, Void, Boolean>
{
	private final static String TAG = DeviceRegisterTask.class.getSimpleName();
	
	/**
	 * Holds the errorObject from a 1601 response. A non-null value makes handleResult show the
	 * reset dialog, and registerProcess reads appInfo from it on the second run.
	 */
	private String appInfoJson = null;

	private String phoneNumber = null;
	private String authCode = null;
	
	/**
	 * signature and publicKeyJson are set in the three-argument branch and reused unchanged when
	 * registerProcess runs again from the dialog.
	 */
	private String signature = null;
	private String publicKeyJson = null;
	
	private String errorMessage = null;
	
	private LoginHandler fragment = null;
	private MAuthLoginActivity activity = null;
	private PackageManager packageManager = null;
	private String appLabel = null;
	private ApiClient apiClient = null;
	
	public DeviceRegisterTask(LoginHandler fragment)
	{
		Log.v( TAG, "DeviceRegisterTask()" );

		this.fragment = fragment;
		this.activity = (MAuthLoginActivity)this.fragment.getActivity();
		this.packageManager = this.activity.getPackageManager();
		this.appLabel = this.activity.getApplicationInfo().loadLabel(this.packageManager).toString();
		this.apiClient = ApiClient.getInstance();
	}
	
	private boolean registerProcess()
	{
		Log.v( TAG, "DeviceRegisterTask-registerProcess()" );

		boolean result = false;
		
		try
		{
			String appInfo = null;
			// On the first attempt, app info saved by the login flow is used only when its phone
			// number matches this one, ignoring case. It is then cleared so that it is used just
			// once. For example, a saved "01012345678" with a current "01012345678" sends that
			// appInfo, while a different number sends null.
			if ( this.appInfoJson == null )
			{
				JSONObject appInfoObject = this.activity.getAppInfo();
				String registerPhoneNumber = this.activity.getRegisterPhoneNumber();
				if ( appInfoObject != null
					&&
					!TextUtils.isEmpty(registerPhoneNumber)
					&&
					registerPhoneNumber.equalsIgnoreCase(this.phoneNumber) )
				{
					this.activity.setRegisterPhoneNumber(null);
					appInfo = appInfoObject.getString("appInfo");
				}
			}
			else
			{
				JSONObject jsonObject = new JSONObject(this.appInfoJson);
				appInfo = jsonObject.getString("appInfo");
			}
			
			// The device name sent is "Android " followed by the app label.
			ApiResponse response = this.apiClient.register(this.phoneNumber, this.authCode, this.signature, this.publicKeyJson, "Android " + this.appLabel, appInfo);
			Message message;
			String data = response.getData("code");
			if ( data.equalsIgnoreCase("0") )
			{
				// 등록 성공 했으므로 핸드폰 번호를 저장한다.
				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// Saved only on code "0". DeviceLoginTask later reads this key to log in.
				editor.putString("MAuth_Phone", this.phoneNumber);
				editor.apply();

				message = this.fragment.obtainMessage(2, response);
			}
			else if ( data.equalsIgnoreCase("1601") )
			{
				this.appInfoJson = response.getData("errorObject");
				
				// Returning false with appInfoJson set makes handleResult show the reset dialog.
				return false;
			}
			else if ( data.equalsIgnoreCase("1500") )
			{
				String errorMessage = response.getData("message");
				// A failed nonce check goes to the handler as message 35. Any other 1500 message
				// becomes the toast text.
				if ( errorMessage.equalsIgnoreCase("signedNonce has failed to verify") )
				{
					message = this.fragment.obtainMessage(35, response);
				}
				else
				{
					this.appInfoJson = null;
					this.errorMessage = errorMessage;
					
					return false;
				}
			}
			else
			{
				message = this.fragment.obtainMessage(3, response);
			} 
			
			this.fragment.sendMessage(message);
			result = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// Clearing appInfoJson makes handleResult show the error toast instead of the reset
			// dialog.
			this.appInfoJson = null;
			this.errorMessage = e.getMessage();
			result = false;
		}

		return result;
	}
	
	private void showUsedWarningDialog()
	{
		Log.v( TAG, "DeviceRegisterTask-showUsedWarningDialog()" );

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle( this.activity.getString(R.string.app_init) );
		builder.setIcon( this.activity.getResources().getDrawable(R.drawable.warning_icon_x1) );

		// Formats the number as 3-4-4 digits, so "01012345678" becomes "010-1234-5678". The number
		// needs at least 11 characters.
		String displayPhoneNumber = this.phoneNumber.substring(0, 3) + "-" + this.phoneNumber.substring(3, 7) + "-" + this.phoneNumber.substring(7, 11);
		builder.setMessage( this.activity.getString(R.string.used_other_app_msg, displayPhoneNumber, this.authCode, this.appLabel) );

		builder.setPositiveButton( this.activity.getString(R.string.init),
								   new DialogInterface.OnClickListener() 
								   {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				// registerProcess makes network calls, so it runs on a separate thread. A false
				// result goes to handleResult on the UI thread, as after the first attempt.
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if ( !registerProcess() )
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									handleResult(false);
								}
							});
						}
					}
				}).start();
			}
		} );

		builder.setNegativeButton( this.activity.getString(R.string.no),
								   new DialogInterface.OnClickListener() 
								   {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				// 확인 화면으로 다시 이동한다.
				activity.resetAuthCodeView();
				// Resets the timer display to "00:00", stops the timer and sends message code 7 to
				// the handler.
				activity.setTimerText(String.format("%02d:%02d", 0, 0));
				fragment.cancelTimer();

				Message message = fragment.obtainMessage(7);
				fragment.sendMessage(message);
			}
		} );

		AlertDialog alertDialog = builder.create();
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) 
			{
				if ( keyCode == KeyEvent.KEYCODE_BACK 
					 &&
					 event.getAction() == KeyEvent.ACTION_UP
					 &&
					 !event.isCanceled() )
				{
					return true;
				}

				return false;
			}
		});

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	protected Boolean registerDevice(String[] params)
	{
		Log.v( TAG, "DeviceRegisterTask-doInBackground()" );

		Message message = null;
		
		// Two arguments are the phone number and auth code. The server's code "0" becomes message
		// 0, and any other code becomes message 1.
		if ( params.length == 2 )
		{
			String phoneNumber = params[0];
			String authCode = params[1];
			
			ApiResponse response = this.apiClient.register(phoneNumber, authCode);
			if ( response.getData("code").equalsIgnoreCase("0") )
			{
				message = this.fragment.obtainMessage(0, response);
			}
			else
			{
				message = this.fragment.obtainMessage(1, response);
			}
		}
		else if ( params.length == 3 )
		{
			// The three-argument round stops the handler's timer before the slow key generation
			// and network work.
			this.fragment.cancelTimer();
			
			this.phoneNumber = params[0];
			this.authCode = params[1];
			
			String nonceString = params[2];
			
			// 등록에 필요한 Device 정보를 편집한다.
			
			// 1. Device Key Pair를 생성한다.
			RsaCrypto.generateRSAKeyPair(this.activity);
			
			// 2. private-key로 nonce를 서명한다.
			this.signature = RsaCrypto.rsaSign(nonceString);
			
			// 3. public-key를 전송하기 위해 json 형태로 만든다.
			RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) RsaCrypto.getRSAPublicKey()).build();
			this.publicKeyJson = rsaKey.toJSONString();

			// 등록을 시도한다.
			return registerProcess();
		}
		else
		{
			// Any other number of arguments produces message 39 carrying an ApiResponse with code
			// -1.
			message = this.fragment.obtainMessage(39, new ApiResponse(-1, "argument length error"));
		}
		
		this.fragment.sendMessage(message);

		// True means a message was sent to the handler. Only the three-argument branch can return
		// false.
		return true;
	}
	
	protected void handleResult(Boolean result)
	{
		Log.v( TAG, "DeviceRegisterTask-onPostExecute()" );
		super.onPostExecute(result);
		
		if ( !result )
		{
			// A false result shows the dialog when appInfoJson is set. Otherwise it shows a toast
			// and finishes only when errorMessage is non-null, and does nothing when both are
			// null.
			if ( this.appInfoJson != null )
			{
				// 결과 코드 1601로 받은 errorObject가 있으면 초기화 여부를 묻는 팝업을 보여준다.
				this.showUsedWarningDialog();
			}
			else
			{
				if ( this.errorMessage != null )
				{
					MAuthUtil.centerToast(this.activity, this.errorMessage);
					this.activity.finish();
				}
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		return registerDevice(params);
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		handleResult(result);
	}

	@Override
	protected void onPreExecute() 
	{
		Log.v( TAG, "DeviceRegisterTask-onPreExecute()" );

		super.onPreExecute();
	}
}
