/*
 * Decrypts the stored preference data in the background and hands the result to
 * MAuthBackupSettingActivity.backupProcess. onPreExecute swaps in the session's "onetimePassword" when
 * there is one and shows a spinner. doInBackground runs decryptBackup, and onPostExecute passes
 * the outcome to handleResult on the UI thread. The fields decryptedData, password and
 * errorMessage carry state from the background step to handleResult. When decryption ends in an
 * AuthTimeoutException, a fingerprint callback is posted to the BackupSettingHandler, and on
 * success a new task is started with the PIN recovered from preferences.
 */
package com.bradezo.mypassword.task;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthBackupSettingActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.BackupSettingHandler;

import org.json.JSONArray;
import org.json.JSONException;

public class BackupDecryptTask extends AsyncTask<String, Void, Boolean>
{
	private MAuthBackupSettingActivity activity = null;
	private ProgressDialog progressDialog = null;

	private String password = null;
	/**
	 * Set only when decryption succeeds. handleResult calls backupProcess only when this is
	 * non-null, so a true result from the timeout branch does nothing further here.
	 */
	private JSONArray decryptedData = null;
	
	private String errorMessage = null;
	
	private BackupSettingHandler fragment = null;
	
	public BackupDecryptTask(BackupSettingHandler fragment, String backupPassword)
	{
		this.fragment = fragment;
		// The cast requires the handler's activity to be a MAuthBackupSettingActivity.
		this.activity = (MAuthBackupSettingActivity)this.fragment.getActivity();
		this.password = backupPassword;
		this.progressDialog = new ProgressDialog(this.activity);
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		// The session's "onetimePassword" (SessionManager) overrides the constructor's backupPassword, so a PIN saved by
		// the fingerprint callback is the one used on the retry task.
		if ( SessionManager.getOnetimePassword() != null )
		{
			this.password = SessionManager.getOnetimePassword();
		}
		
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(this.activity.getString(R.string.reading_data_saved));
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		return this.decryptBackup(params);
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		this.handleResult(result);
	}

/////////////////////////////////////////////////////////////////////////////////////
	protected Boolean decryptBackup(String[] params)
	{
		Boolean result = false;
		
		try
		{
			JSONArray jsonArray = PreferenceCrypto.decryptPreferenceInfo(this.activity, this.password);
			// The decrypted array is re-parsed from its string form before being kept for
			// handleResult.
			this.decryptedData = new JSONArray(jsonArray.toString());
			
			result = true;
		} 
		catch (FingerprintException fe)
		{
			fe.printStackTrace();

			result = false;
			this.errorMessage = this.activity.getString(R.string.add_fingerprint_warning_msg);

			PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean("useFingerPrint", false).apply();
		}
		catch (AuthTimeoutException te)
		{
			// Reported as success so that handleResult neither toasts nor finishes the activity
			// while the fingerprint prompt is pending. decryptedData stays null.
			result = true;

			// 지문 인증 후 저장된 PIN으로 다시 복호화를 시도한다.
			AuthenticationListener callback = new AuthenticationListener() 
			{
				@Override
				public void onSuccess(int moduleTag)
				{
					// On fingerprint success the callback dismisses the handler's dialog, reads
					// the encrypted PIN, decrypts it with RsaCrypto, keeps it as the session's "onetimePassword"
					// and launches a new task with it. If no encrypted PIN is stored, it shows a
					// toast and finishes the activity.
					fragment.getDialog().dismiss();
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					String encryptedFingerPrintDerivedPin = prefs.getString("encryptedFingerPrintDerivedPin", "");
					if ( !encryptedFingerPrintDerivedPin.isEmpty() )
					{
						String fingerPrintDerivedPin = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedFingerPrintDerivedPin);
						if ( fingerPrintDerivedPin != null && !fingerPrintDerivedPin.isEmpty() )
						{
				  			SessionManager.setOnetimePassword(fingerPrintDerivedPin);
						}
						
						// Runs even when the decrypted PIN is null or empty. The new task's
						// onPreExecute then uses any "onetimePassword" the session already holds.
						new BackupDecryptTask(fragment, fingerPrintDerivedPin).execute();
					}
					else
					{
						MAuthUtil.centerToast(activity, "[backup DecryptTask]can not found fingerprint encrypted pin");
						activity.finish();
					}
				}

				@Override
				public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) 
				{
					// A finger not recognised is not fatal: the prompt stays for another try.
					if (!fatal) {
						MAuthUtil.centerToast(fragment.getActivity(), R.string.fingerprint_authorize_fail);
						return;
					}
					fragment.getDialog().dismiss();

					MAuthUtil.centerToast(fragment.getActivity(), R.string.fingerprint_authorize_fail);
					activity.finish();
				}
			};

			// Message code 36 carries the callback to the handler, which runs it when the
			// fingerprint result arrives.
			Message message = this.fragment.obtainMessage(36, callback);
			fragment.sendMessage(message);
		} 
		catch (JSONException je)
		{
			je.printStackTrace();

			result = false;
			this.errorMessage = je.getMessage();
			
			// The activity is finished here already, and handleResult still shows the JSON error
			// message as a toast.
			this.activity.finish();
		}
		catch (ServerException se)
		{
			se.printStackTrace();

			result = false;
			// MAuthUtil.checkError may supply its own message. A null return falls back to the
			// relogin string.
			this.errorMessage = MAuthUtil.checkError(se, this.activity, this.fragment);
			if ( this.errorMessage == null )
			{
				this.errorMessage = this.activity.getString(R.string.disconnect_relogin);
			}
		}
		catch (Exception e)
		{
			result = false;
			// Any other exception supplies its own message, which may be null.
			this.errorMessage = e.getMessage();
		}

		return result;
    }

    protected void handleResult(Boolean result)
    {
        // handleResult does the work of onPostExecute, so the superclass hook is called from here.
        super.onPostExecute(result);
		
        this.progressDialog.dismiss();
		
		// A false result always shows errorMessage as a toast and finishes the activity.
		if ( result )
		{
			if ( this.decryptedData != null )
			{
				this.activity.backupProcess(this.decryptedData, this.password);
			}
		}
		else
		{
			MAuthUtil.centerToast(this.activity, this.errorMessage);
			this.activity.finish();
		}
    }
}
