/*
 * Logs in with the phone number saved at registration, after checking the app version with the
 * server. onPreExecute reads "MAuth_Phone" and cancels the task when it is empty. loginAndVerify
 * then fetches version data and stops when MAuthUtil.needUpdate returns true. Otherwise it runs a
 * two-step login in which the returned nonce is signed with RsaCrypto.rsaSign. Outcomes go to
 * LoginHandler as message codes 4, 6 or 7. Code 1901 and errors are kept in errorResponse and
 * errorMessage for handleResult, which resets local data and warns, opens the store page, or
 * closes the activity.
 */
package com.bradezo.mypassword.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthLoginActivity;
import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.handler.LoginHandler;

import org.json.JSONObject;

public class DeviceLoginTask extends AsyncTask<String, Void, Boolean>
{
	private final static String TAG = DeviceLoginTask.class.getSimpleName();
	
	private LoginHandler handler = null;
	/**
	 * Set only when the signed login answers code 1901. handleResult uses it to tell that case
	 * apart from other failures.
	 */
	private ApiResponse errorResponse = null;
	private String phoneNumber = null;
	
	/**
	 * When it is null and the result is false, an update is required, and handleResult opens the
	 * store page.
	 */
	private String errorMessage = null;
	
	private String packageName = null;
	
	private MAuthLoginActivity activity = null;
	private PackageManager packageManager = null;
	
	public DeviceLoginTask(LoginHandler handler)
	{
		Log.v( TAG, "DeviceLoginTask()" );

		this.handler = handler;
		this.activity = (MAuthLoginActivity)this.handler.getActivity();
		
		this.packageName = this.activity.getPackageName();
		this.packageManager = this.activity.getPackageManager();
	}
	
	// 로그인 결과 코드가 1901일 때 앱 초기화 경고창을 보여준다.
	private void showInitWarningDialog()
	{
		Log.v( TAG, "DeviceLoginTask-showInitWarningDialog()" );

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	    builder.setTitle( this.activity.getString(R.string.app_init) );
	    builder.setIcon( this.activity.getResources().getDrawable(R.drawable.warning_icon_x1) );
	    // The message names the app by its label, taken from the package manager.
	    builder.setMessage( this.activity.getString(R.string.installed_other_app_msg, this.activity.getApplicationInfo().loadLabel(this.packageManager)) );

	    builder.setPositiveButton( this.activity.getString(R.string.yes),
	    						   new DialogInterface.OnClickListener() 
	    						   {
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
	    		
	    		// Yes keeps the app open and hides the login progress. Local data was already
	    		// cleared before this dialog opened.
	    		activity.showProgress(false);
	    	}
	    } );

	    builder.setNegativeButton( this.activity.getString(R.string.no),
	    						   new DialogInterface.OnClickListener() 
	    						   {
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
	    		
				// No closes this activity and every activity below it in the same task.
				ActivityCompat.finishAffinity(activity);
			}
	    } );

	    AlertDialog alertDialog = builder.create();
	    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	    {
	        @Override
	        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) 
	        {
	            // Consumes the release of the back key. Together with
	            // setCanceledOnTouchOutside(false), this means the dialog can only be closed
	            // through its buttons.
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
	
	protected Boolean loginAndVerify(String[] params)
	{
		Log.v( TAG, "DeviceLoginTask-doInBackground()" );

		Boolean result = false;
		
		try
		{
			Message message = null;
			ApiClient apiClient = ApiClient.getInstance();

			String versionName = this.packageManager.getPackageInfo(this.packageName, 0).versionName;
			ApiResponse versionResponse = apiClient.getVersion(versionName);
			String appString = versionResponse.getData("app");

			// No "app" entry means the version call failed. Error code 1003 maps to the
			// no-internet string, and any other code is shown as "[code]message", for example code
			// 1500 with message "bad" gives "[1500]bad".
			if ( TextUtils.isEmpty(appString) )
			{
				String errorCode = versionResponse.getData("errorcode");
				String errorMessage = versionResponse.getData("errormessage");
				if ( errorCode.equalsIgnoreCase(String.valueOf(1003)) )
				{
					this.errorMessage = this.activity.getString(R.string.disconnect_internet);
				}
				else
				{
					this.errorMessage = "[" + errorCode + "]" + errorMessage;						
				}
			}
			else
			{
				JSONObject appObject = new JSONObject(appString);
				// Without an "android" entry the version check is skipped and login goes ahead.
				if ( appObject.has("android") )
				{
					String osString = appObject.getString("android");
					JSONObject osObject = new JSONObject(osString);
					String minimumVersion = osObject.getString("minimumVersion");
					
					if ( MAuthUtil.needUpdate(versionName, minimumVersion) )
					{
	    				// 강제 업데이트 화면으로 이동시킴
						this.errorMessage = null;
						// Returning false with errorMessage null is the signal that handleResult
						// reads as a required update.
						return false;
					}
				}
				
				// The first call sends only the phone number. Code "0" returns a nonce, which is
				// signed and sent in a second login call. Any other first code goes to the handler
				// as message 4.
				ApiResponse response = apiClient.login(this.phoneNumber);
				String code = response.getData("code");
				if ( code.equalsIgnoreCase("0") )
				{
					// 서명을 한다.
					String signatureData = RsaCrypto.rsaSign(response.getData("nonce"));
					
					response = apiClient.login(this.phoneNumber, signatureData);
					code = response.getData("code");
					if ( code.equalsIgnoreCase("0") )
					{
						message = handler.obtainMessage(6, response);
					}
					else if ( code.equalsIgnoreCase("1901") )
					{
						this.errorResponse = response;
						return false;
					}
					else
					{
						message = handler.obtainMessage(7, response);
					}
				}
				else
				{
					message = handler.obtainMessage(4, response);
				}
				
				// Reached only on the login branch. The version-error branch sends nothing and
				// leaves result false.
				this.handler.sendMessage(message);
				result = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.errorMessage = "DeviceLoginTask-doInBackground():" + e.getMessage();
			result = false;
		}
		
		return result;
	}
	
	protected void handleResult(Boolean result)
	{
		Log.v( TAG, "DeviceLoginTask-onPostExecute()" );

		super.onPostExecute(result);
		
		try
		{
			// On success nothing happens here, because the handler acts on the message already
			// sent from the worker thread.
			if ( !result )
			{
				if ( this.errorResponse != null )
				{
					// The errorObject from the 1901 response is stored on the activity as app
					// info, together with the phone number. DeviceRegisterTask reuses it when the
					// same number registers again.
					String errorObject = this.errorResponse.getData("errorObject");
					if ( !TextUtils.isEmpty(errorObject) )
					{
						this.activity.setAppInfo( new JSONObject(errorObject) );
					}
					
					this.activity.setRegisterPhoneNumber(this.phoneNumber);

					// 로컬 설정과 RSA 개인키를 초기화한다.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
					// Clears all default preferences, including "MAuth_Phone", and removes the RSA
					// private key before the warning is shown.
					prefs.edit().clear().apply();
					RsaCrypto.removeRSAPrivateKey();

					this.showInitWarningDialog();
				}
				else 
				{
					if ( this.errorMessage == null )
					{
						// 앱 업데이트 화면으로 이동시킴
						Intent intent = new Intent( Intent.ACTION_VIEW );
						// Opens this package's store listing through the market URI scheme.
						intent.setData( Uri.parse("market://details?id="+packageName) );
						activity.startActivity(intent);
						
						this.errorMessage = this.activity.getString(R.string.need_update);
					}								

					MAuthUtil.centerToast(this.activity, this.errorMessage);
					this.activity.finish();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception here, such as a malformed errorObject, shows its message as a toast
			// and finishes the activity.
			e.printStackTrace();
			
			MAuthUtil.centerToast(this.activity, "DeviceLoginTask-onPostExecute():" + e.getMessage());
			this.activity.finish();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		return loginAndVerify(params);
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		handleResult(result);
	}

	@Override
	protected void onPreExecute() 
	{
		Log.v( TAG, "DeviceLoginTask-onPreExecute()" );

		super.onPreExecute();

		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
		String savedPhoneNumber = sharedpreferences.getString("MAuth_Phone", "");
		if ( TextUtils.isEmpty(savedPhoneNumber) )
		{
			// A task cancelled before it runs skips doInBackground and onPostExecute, so the toast
			// and hiding the progress are the only feedback.
			this.cancel(true);
			MAuthUtil.centerToast(this.activity, R.string.not_exist_phone_number);

			this.activity.showProgress(false);
		}
		else
		{
			this.phoneNumber = savedPhoneNumber;
		}
	}
}
