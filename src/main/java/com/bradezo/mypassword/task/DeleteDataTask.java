/*
 * Removes one saved entry from the encrypted preference array in the background and reports the
 * remaining array to ListHandler. Each constructor fixes the target in its own way: a list
 * position, a position plus a PIN, or a ListItem directly. onPreExecute turns a position into its
 * ListItem and picks up the session's "onetimePassword". deleteItem decrypts the array, removes
 * matching entries, re-encrypts after each removal and then posts the rest with message code 20,
 * while handleResult hides the progress dialog and the bottom sheet. On an AuthTimeoutException a
 * fingerprint callback is posted, and a new task retries with the PIN recovered from preferences.
 */
package com.bradezo.mypassword.task;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthListActivity;
import com.bradezo.mypassword.common.ListItem;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.JsonArrayHelper;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.ListHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDataTask extends AsyncTask<String, Void, Boolean> 
{
	private final static String TAG = DeleteDataTask.class.getSimpleName();
	
	private ProgressDialog progressDialog = null;
	private MAuthListActivity activity = null;
	/**
	 * -1 means no position was given. The ListItem constructor leaves it that way, so onPreExecute
	 * keeps the item it was given.
	 */
	private int position = -1;
	
	private ListItem item = null;
	
	private String errorMessage = null;
	private String password = null;
	
	private ListHandler fragment = null;
	
	private SharedPreferences prefs = null;
	/**
	 * prefs and its editor are created in every constructor and reused by the fingerprint callback
	 * inside deleteItem.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	
	public DeleteDataTask(ListHandler fragment, int position)
	{
		Log.v( TAG, "DeleteDataTask() 1" );
		
		this.fragment = fragment;
		this.activity = (MAuthListActivity)this.fragment.getActivity();
		this.position = position;

		this.progressDialog = new ProgressDialog(this.activity);
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.prefsEditor = this.prefs.edit();
	}
	
	/**
	 * Used by the fingerprint retry. The PIN passed here is replaced in onPreExecute when
	 * the session holds an "onetimePassword".
	 */
	public DeleteDataTask(ListHandler fragment, int position, String pinString)
	{
		Log.v( TAG, "DeleteDataTask() 2" );

		this.fragment = fragment;
		this.activity = (MAuthListActivity)this.fragment.getActivity();
		this.position = position;
		this.password = pinString;
		this.progressDialog = new ProgressDialog(this.activity);
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.prefsEditor = this.prefs.edit();
	}
	
	public DeleteDataTask(ListHandler fragment, ListItem item)
	{
		Log.v( TAG, "DeleteDataTask() 3" );

		this.fragment = fragment;
		this.activity = (MAuthListActivity)this.fragment.getActivity();
		this.item = item;
		
		this.progressDialog = new ProgressDialog(this.activity);
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.prefsEditor = this.prefs.edit();
	}
	
	@Override
	protected void onPreExecute() 
	{
		Log.v( TAG, "DeleteDataTask-doInBackground()" );

		super.onPreExecute();
		
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(this.activity.getString(R.string.deleting));
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.show();
		
		// The session's "onetimePassword" (SessionManager) takes precedence over the PIN passed to the constructor.
		if ( SessionManager.getOnetimePassword() != null )
		{
			this.password = SessionManager.getOnetimePassword();			
		}

		// Looks up the item in the list view on the UI thread, before deleteItem needs it. With
		// the ListItem constructor the position is -1 and this step is skipped.
		if ( this.position != -1 )
		{
			this.item = (ListItem) this.activity.getListView().getItemAtPosition(this.position);
		}
	}
	
	@Override
	protected Boolean doInBackground(String... params) 
	{
		return this.deleteItem(params);
	}
	
	@Override
    protected void onPostExecute(Boolean result) 
    {
		this.handleResult(result);
    }
	
//////////////////////////////////////////////////////////////////////////////////////////////
	
	protected Boolean deleteItem(String[] params)
	{
		Log.v( TAG, "DeleteDataTask-doInBackground()" );

		Boolean result = false;
		
		try
		{
			JSONArray oldArray = PreferenceCrypto.decryptPreferenceInfo(this.activity, this.password);
			
			for ( int i = 0; i < oldArray.length(); i++ )
			{
				JSONObject object = oldArray.getJSONObject(i);

				// Entries without "issuer" match on a case-insensitive url. Entries with "issuer"
				// match when the part of their "id" that the list shows (from the fourth character
				// to the first comma) equals the item's description. For example, an item with
				// url "a.com" matches a stored entry whose url is "A.COM" and that has no issuer.
				// After a removal the same index is read again, as the next entry moved into it.
				if ( object.optString("url").equalsIgnoreCase(this.item.getUrl()) && !object.has("issuer") )
				{
					oldArray = JsonArrayHelper.remove(i--, oldArray);

					// 아이템을 삭제한 후 새로운 JSONArray를 저장한다.
					PreferenceCrypto.encryptPreferenceInfo(this.activity, oldArray, this.password);
				}

				if ( object.has("issuer") && object.getString("id").substring(3, object.getString("id").indexOf(',')).equals(this.item.getDesc()) )
				{
					oldArray = JsonArrayHelper.remove(i--, oldArray);

					// 아이템을 삭제한 후 새로운 JSONArray를 저장한다.
					PreferenceCrypto.encryptPreferenceInfo(this.activity, oldArray, this.password);
				}
			}
			
			// Message code 20 hands the remaining array to the handler as a JSON string, even when
			// nothing matched.
			Message message = this.fragment.obtainMessage(20, oldArray.toString());
			this.fragment.sendMessage(message);

			result = true;
		} 
		catch (FingerprintException fe)
		{
			fe.printStackTrace();

			result = false;
			this.errorMessage = this.activity.getString(R.string.add_fingerprint_warning_msg);

			// Clears the "useFingerPrint" flag, and the fingerprint warning string becomes the
			// toast text.
			this.prefsEditor.putBoolean("useFingerPrint", false).apply();
		}
		catch (AuthTimeoutException te)
		{
			// 지문 인증 후 저장된 PIN으로 다시 삭제를 시도한다.
			AuthenticationListener callback = new AuthenticationListener() 
			{
				@Override
				public void onSuccess(int moduleTag)
				{
					// On fingerprint success the callback dismisses the dialog, decrypts the
					// stored PIN with RsaCrypto, keeps it as the session's "onetimePassword" and starts a new
					// task for the same position, or for the same item when no position was
					// given. If no encrypted PIN is stored, it shows a toast and finishes the
					// activity.
					fragment.getDialog().dismiss();
					
					String encryptedFingerPrintDerivedPin = prefs.getString("encryptedFingerPrintDerivedPin", "");
					if ( !TextUtils.isEmpty(encryptedFingerPrintDerivedPin) )
					{
						String fingerPrintDerivedPin = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedFingerPrintDerivedPin);
						if ( !TextUtils.isEmpty(fingerPrintDerivedPin) )
						{
				  			SessionManager.setOnetimePassword(fingerPrintDerivedPin);
						}
						
						DeleteDataTask retry = new DeleteDataTask(fragment, position, fingerPrintDerivedPin);
						retry.item = item;
						retry.execute();
					}
					else
					{
						MAuthUtil.centerToast(activity, "[ModifyInfoTask]can not found fingerprint encrypted pin");
						activity.finish();
					}
				}

				@Override
				public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) 
				{
					// A finger not recognised is not fatal: the prompt stays for another try.
					if (!fatal) {
						MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
						return;
					}
					fragment.getDialog().dismiss();

					MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
					activity.finish();
				}
			};
			
			// Message code 23 carries the callback, with the position in both arg1 and arg2.
			Message message = this.fragment.obtainMessage(23, this.position, this.position, callback);
			this.fragment.sendMessage(message);

			// True so that handleResult shows no error while the fingerprint prompt is open.
			result = true;
		}
		catch (JSONException je)
		{
			je.printStackTrace();

			result = false;
			this.errorMessage = je.getMessage();
		} 
		catch (ServerException se)
		{
			se.printStackTrace();

			result = false;
			this.errorMessage = MAuthUtil.checkError(se, this.activity, this.fragment);
			if ( this.errorMessage == null )
			{
				this.errorMessage = this.activity.getString(R.string.disconnect_relogin);
			}
		}
		
		return result;
	}
	
	protected void handleResult(Boolean result)
	{
		Log.v( TAG, "DeleteDataTask-doInBackground()" );

		super.onPostExecute(result);
		
        this.progressDialog.dismiss();
        
        // The bottom sheet is hidden for every outcome, after the progress dialog is dismissed.
        this.activity.hideBottomSheet();
		
		// Only a false result with a non-null errorMessage shows a toast and finishes the
		// activity. Success leaves the rest to the handler's message 20.
		if ( !result )
		{
			if ( this.errorMessage != null )
			{
				MAuthUtil.centerToast(this.activity, this.errorMessage);
				this.activity.finish();
			}
		}
	}
}
