/*
 * Finds the decrypted entry behind a tapped list row and hands it to the list handler.
 * onPreExecute takes the row's ListItem and prefers the session's one-time password when one is
 * set. doInBackground decrypts the stored entry array with that password, matches the row by URL
 * or by a name taken from the id, and posts message 26 with the match. On an auth timeout it
 * instead posts message 25 with a fingerprint callback; on success the callback recovers the
 * password from encryptedFingerPrintDerivedPin and runs a new ModifyItemTask with it.
 * onPostExecute only reports failures, then closes the activity.
 */
package com.bradezo.mypassword.task;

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
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.ListHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyItemTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = ModifyItemTask.class.getSimpleName();

    private ListHandler handler = null;
    private MAuthListActivity activity = null;
    /**
     * Row index in the activity's list view; it is also passed as both int arguments of message 25
     * and carried into the retry task.
     */
    private int position = -1;
    private ListItem item = null;
    private JSONObject selectedEntry = null;
    private String onetimePassword = null;
    private String errorMessage = null;


    /**
     * Read by the fingerprint callback for the encrypted pin, and written when fingerprint
     * decryption fails.
     */
    private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
    
    public ModifyItemTask(ListHandler handler, int position) {
    	Log.v(TAG, "BottomSheetPresentTask() 1");
    	this.handler = handler;
        activity = (MAuthListActivity) this.handler.getActivity();
    	this.position = position;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = preferences.edit();
    }

    public ModifyItemTask(ListHandler handler, int position, String onetimePassword) {
    	Log.v(TAG, "BottomSheetPresentTask() 2");
    	this.handler = handler;
        activity = (MAuthListActivity) this.handler.getActivity();
    	this.position = position;
        this.onetimePassword = onetimePassword;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = preferences.edit();
    }
    
	@Override
	protected void onPreExecute() {
	    Log.v(TAG, "BottomSheetPresentTask-onPreExecute()");
	    
		super.onPreExecute();
		// A session one-time password takes precedence over the one given to the constructor.
		if (SessionManager.getOnetimePassword() != null)
			onetimePassword = SessionManager.getOnetimePassword();
		
		// The item is taken here, on the UI thread, so doInBackground only reads the stored
		// ListItem.
		item = (ListItem) activity.getListView().getItemAtPosition(position);
	}

	@Override
	protected Boolean doInBackground(String... params) {
	    Log.v(TAG, "BottomSheetPresentTask-doInBackground()");
	    
		Boolean result = false;
		try {
			JSONArray decryptedArray = PreferenceCrypto.decryptPreferenceInfo(activity, onetimePassword);
			
			String url = "";
			String id = "";
			// The loop does not stop at a match, so when several entries match, the last one wins;
			// with none, selectedEntry stays null and null is sent with message 26.
			for (int i = 0; i < decryptedArray.length(); i++) {
				JSONObject jObj = decryptedArray.getJSONObject(i);
				url = jObj.optString("url");
				id = jObj.getString("id");
				
				// Entries without an issuer match on URL, ignoring case.
				if (url.equalsIgnoreCase(item.getUrl()) && !jObj.has("issuer"))
					selectedEntry = jObj;
				
				// Entries with an issuer match when the id text from index 3 up to the first comma
				// equals the item's description; for example, id "abcMail,x" gives "Mail".
				if (jObj.has("issuer") && id.substring(3, id.indexOf(',')).equals(item.getDesc()))
					selectedEntry = jObj;
			}
			result = true;
			Message msg = handler.obtainMessage(26, selectedEntry);
			handler.sendMessage(msg);
		} catch (FingerprintException e) {
            e.printStackTrace();
			// The warning is shown and the activity closed by onPostExecute, because result is
			// false and errorMessage is set.
			errorMessage =  activity.getString(R.string.add_fingerprint_warning_msg);
			result = false;

			// 지문 사용 Preference의 값을 초기화 한다.
			editor.putBoolean("useFingerPrint", false).apply();
		} catch (JSONException e) {
            e.printStackTrace();
			errorMessage = e.getMessage();
			result = false;
        } catch (AuthTimeoutException e) {
			// A timeout is not treated as an error: result is true, so onPostExecute stays quiet
			// while the handler acts on message 25 with this callback.
			final AuthenticationListener callback = new AuthenticationListener() {
				@Override
				public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
					// A finger not recognised is not fatal: the prompt stays for another try.
					if (!fatal) {
						MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
						return;
					}
					handler.getDialog().dismiss();
					MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
					activity.finish();
				}

				@Override
				public void onSuccess(int moduleTag) {
					handler.getDialog().dismiss();
					// An empty stored pin cannot be turned back into the password, so the screen
					// closes instead of retrying.
					String rsaEncryptedLoginPin = preferences.getString("encryptedFingerPrintDerivedPin","");
					if(!TextUtils.isEmpty(rsaEncryptedLoginPin)) {
						// The recovered password is cached in the session only if non-empty, but
						// the retry runs with it either way.
						String onetimePassword = RsaCrypto.rsaDecryptForFingerPrintPin(rsaEncryptedLoginPin);
						if (!TextUtils.isEmpty(onetimePassword)) {
							SessionManager.setOnetimePassword(onetimePassword);
						}
						new ModifyItemTask(handler, position, onetimePassword).execute();
					}
					else {
						MAuthUtil.centerToast(activity,"[BottomSheetPresentTask]can not found fingerprint encrypted pin");
						activity.finish();
					}
				}
			};
			Message msg = handler.obtainMessage(25, position, position, callback);
			handler.sendMessage(msg);

			result = true;
		} catch (ServerException e) {
            e.printStackTrace();
			errorMessage = MAuthUtil.checkError(e, activity, handler);
            if (errorMessage == null)
                errorMessage = activity.getString(R.string.disconnect_relogin);

			result = false;
		}  

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (!result && errorMessage != null) {
			MAuthUtil.centerToast(activity, errorMessage);
			activity.finish();
		}
	}
	
}
