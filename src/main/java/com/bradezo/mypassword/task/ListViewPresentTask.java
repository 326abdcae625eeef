/*
 * Decrypts the stored entries with the pin on a background thread and hands the JSON string to
 * ListHandler as message 20. When decryption throws AuthTimeoutException, the task posts message
 * 21 instead, carrying a fingerprint AuthenticationListener. On success that listener decrypts the
 * stored pin with the fingerprint RSA key, saves it as the one-time password and runs a new
 * ListViewPresentTask with it. onPreExecute prefers the session's one-time password over the
 * constructor pin and shows a spinner; onPostExecute dismisses the spinner and, on failure, toasts
 * errorMessage and finishes the activity.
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
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.ListHandler;

import org.json.JSONException;

public class ListViewPresentTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = ListViewPresentTask.class.getSimpleName();
	
	private MAuthListActivity activity = null;
	private ProgressDialog progressDialog = null;
	private String pinCode = null;

	private String errorMessage = null;
	
	private ListHandler handler = null;
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;


	/**
	 * pinCode stays null unless SessionManager holds a one-time password when onPreExecute runs.
	 */
	public ListViewPresentTask( ListHandler handler )
	{
		Log.v(TAG, "ListViewPresentTask() 1");
		
		this.handler = handler;
		this.activity = (MAuthListActivity)this.handler.getActivity();
		this.progressDialog = new ProgressDialog(this.activity);

		this.pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.editor = pref.edit();
	}

	public ListViewPresentTask( ListHandler handler, String pinCode )
	{
		Log.v(TAG, "ListViewPresentTask() 2");

		this.handler = handler;
		this.activity = (MAuthListActivity)this.handler.getActivity();
		this.pinCode = pinCode;
		this.progressDialog = new ProgressDialog(activity);

		this.pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.editor = this.pref.edit();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Log.v(TAG, "ListViewPresentTask-doInBackground()");
		try {
			// pinCode may still be null here if neither the constructor nor the session supplied
			// one.
			final String finalJson = PreferenceCrypto.decryptPreferenceInfo(this.activity, this.pinCode).toString();
			Message msg = this.handler.obtainMessage( 20, finalJson);
			this.handler.sendMessage(msg);
			return true;
		} catch (FingerprintException e ) {
			e.printStackTrace();
			this.errorMessage = this.activity.getString(R.string.add_fingerprint_warning_msg);
			// The useFingerPrint flag is cleared and the task returns false, so the warning is
			// toasted and the activity finishes.
			this.editor.putBoolean("useFingerPrint", false).apply();

		} catch (AuthTimeoutException e ) {
			AuthenticationListener callback = new AuthenticationListener()  {
				@Override
				public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
					// A finger not recognised is not fatal: the prompt stays for another try.
					if (!fatal) {
						MAuthUtil.centerToast(handler.getActivity(), R.string.fingerprint_authorize_fail);
						return;
					}
					// A fatal failure closes the handler's dialog and then finishes the activity.
					ListViewPresentTask.this.handler.getDialog().dismiss();
					MAuthUtil.centerToast(handler.getActivity(), R.string.fingerprint_authorize_fail);
					activity.finish();
				}

				@Override
				public void onSuccess(int moduleTag) {

					ListViewPresentTask.this.handler.getDialog().dismiss();


					// The empty default sends a missing pin to the else branch, which finishes the
					// activity.
					String encrypted = pref.getString("encryptedFingerPrintDerivedPin", "");
					if( !TextUtils.isEmpty(encrypted) )
					{
						String pin = RsaCrypto.rsaDecryptForFingerPrintPin(encrypted);
						if( !TextUtils.isEmpty(pin) ){
							SessionManager.setOnetimePassword(pin);
						}

						// The new task starts even when the decrypted pin is empty; its
						// onPreExecute then takes the session password if one is set.
						ListViewPresentTask task = new ListViewPresentTask(handler, pin);
						task.execute();
					} else
					{
						MAuthUtil.centerToast( ListViewPresentTask.this.activity, "[ListViewPresentTask]can not found fingerprint encrypted pin");
						ListViewPresentTask.this.activity.finish();
					}
				}
			};
			Message msg = this.handler.obtainMessage( 21, callback);
			this.handler.sendMessage(msg);
			// Returning true stops onPostExecute from finishing the activity while the fingerprint
			// prompt is open.
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			this.errorMessage = e.getMessage();
			// The activity is finished here, and finished again in onPostExecute after the toast.
			this.activity.finish();
		} catch (ServerException e) {
			e.printStackTrace();
			this.errorMessage = MAuthUtil.checkError( e, activity, handler );
			// When checkError returns null, the generic disconnect_relogin text is used instead.
			if( this.errorMessage == null ) {
				this.errorMessage = this.activity.getString(R.string.disconnect_relogin);
			}
		} catch (Exception e) {
			// Any other exception keeps only its message, which may be null when it reaches the
			// toast.
			this.errorMessage = e.getMessage();
		}

		return false;
	}

	@Override
	protected void onPreExecute() {
        Log.v(TAG, "ListViewPresentTask-onPreExecute()");

		super.onPreExecute();
		// A session one-time password replaces any pin given to the constructor.
		if( SessionManager.getOnetimePassword() != null )
		{
			this.pinCode = SessionManager.getOnetimePassword();
		}

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(R.string.reading_data_saved));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
        Log.v(TAG, "ListViewPresentTask-onPostExecute()");

		super.onPostExecute(isSuccess);

		progressDialog.dismiss();

		if (!isSuccess) {
			MAuthUtil.centerToast(activity, this.errorMessage);
			activity.finish();
		}
	}

}
